/*
 * Common base for HTTP content holders, storing the transfer listener and the chunk size used when
 * copying data.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;

public abstract class HttpContentBase implements IHttpContent {
    private final IListenerTransfer listenerTransfer;
    private final int preferredChunkSize;

    public HttpContentBase(IListenerTransfer listenerTransfer, int preferredChunkSize) {
        this.listenerTransfer = listenerTransfer;
        // Zero or negative sizes fall back to 8196, so passing -1 gives 8196.
        this.preferredChunkSize = preferredChunkSize > 0 ? preferredChunkSize : 8196;
    }

    public IListenerTransfer getListenerTransfer() {
        return listenerTransfer;
    }

    public int getPreferredChunkSize() {
        return preferredChunkSize;
    }
}
