package com.zalrelix.comm.http;

/**
 * Told of the progress of an HTTP request: the response head, the whole response, or the error
 * that ended it.
 */
public interface IHttpResponseListener {
    void receivedHead(IHttpResponseClient response);

    void receivedContent(IHttpResponseClient response);

    void error(Throwable ex);

    void disconnected();
}
