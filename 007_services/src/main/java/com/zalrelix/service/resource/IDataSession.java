package com.zalrelix.service.resource;

/**
 * The data of a node being read, chunk by chunk.
 */
public interface IDataSession {

    /** what the data is: its mime type and properties */
    DataResponse getDataResponse();

    /** the next chunk of at most requestSize bytes; null or empty at the end */
    byte[] getNextChunk(int requestSize) throws ResourceException;

    /** a session over size bytes of the same data, from offset on */
    IDataSession getDataSessionSegment(long offset, long size);

    void closeDataRequest();

    long getSize();
}
