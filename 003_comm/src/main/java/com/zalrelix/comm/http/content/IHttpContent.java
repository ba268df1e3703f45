package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;

import java.io.IOException;

/**
 * Body of an HTTP message.
 */
public interface IHttpContent {
    /**
     * @return the listener told of the transfer progress, or null
     */
    IListenerTransfer getListenerTransfer();

    /**
     * @return the size of the pieces the body is moved in
     */
    int getPreferredChunkSize();

    /**
     * Frees what the content holds, such as an open stream.
     */
    void dispose() throws IOException;
}
