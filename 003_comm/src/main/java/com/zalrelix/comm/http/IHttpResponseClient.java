package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.IHttpContentIn;

import java.net.URL;

/**
 * The response a client received.
 */
public interface IHttpResponseClient extends IHttpResponse {
    IHttpRequestClient getRequest();

    URL getUrl();

    /**
     * @return where the received body went
     */
    IHttpContentIn getContentIn();

    /**
     * @return the size of the body from its head, or -1 if it is not known
     */
    long getTransferLength();
}
