package com.zalrelix.comm.http;

/**
 * The Interface HttpTransactionContext is the contract for transaction between a client and the server.
 */
public interface HttpTransactionContext {

    /**
     * Gets the http response.
     *
     * @return the response
     */
    HttpResponse getResponse();

    /**
     * Gets the http request.
     *
     * @return the request
     */
    HttpRequest getRequest();

}
