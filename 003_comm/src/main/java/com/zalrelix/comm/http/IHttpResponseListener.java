package com.zalrelix.comm.http;

/**
 * Told of the progress of an HTTP request: the response head, the whole response, or the error
 * that ended it.
 */
public interface IHttpResponseListener {
    void receivedHead(IHttpResponseClient response);

    void receivedContent(IHttpResponseClient response);

    void error(Throwable ex);

    /**
     * Told when the connection went away before the request was done; nothing to do by default.
     */
    default void disconnected() {
    }
}
