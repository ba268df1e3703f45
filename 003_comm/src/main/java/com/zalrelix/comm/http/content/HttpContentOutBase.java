/*
 * Base for outgoing HTTP content that adds a chunked flag to the shared listener and chunk size.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;

public abstract class HttpContentOutBase extends HttpContentBase implements IHttpContentOut {
    private final boolean chunked;

    /**
     * No listener, the default chunk size and no chunking.
     */
    protected HttpContentOutBase() {
        this(null, -1, false);
    }

    protected HttpContentOutBase(IListenerTransfer listenerTransfer,
                                 int preferedChunkSize, boolean chunked) {
        super(listenerTransfer, preferedChunkSize);
        this.chunked = chunked;
    }

    protected boolean isChunked() {
        return chunked;
    }
}
