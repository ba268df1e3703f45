package com.zalrelix.comm.http;

/**
 * An HTTP response to a request.
 */
public interface IHttpResponse extends IHttpMessage {
    IHttpRequest getRequest();

    int getStatusCode();

    String getStatusMessage();
}
