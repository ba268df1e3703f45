package com.zalrelix.comm.http.content;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Received HTTP body kept in memory.
 */
public interface IHttpContentInSimple extends IHttpContentIn {
    /**
     * @return the body, or null if none was received
     */
    byte[] getAsBytes();

    void writeTo(OutputStream os) throws IOException;
}
