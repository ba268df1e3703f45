package com.zalrelix.comm.http;

import java.io.IOException;

/**
 * The Class IncompleteResponseException is the exception used to pass the incomplete response from http server.
 */
public class IncompleteResponseException extends IOException {
    private final IHttpResponseClient response;

    /**
     * Instantiates a new incomplete response exception.
     *
     * @param response the incomplete response
     */
    public IncompleteResponseException(IHttpResponseClient response) {
        super(messageFor(response));
        this.response = response;
    }

    /**
     * Message for incomplete response.
     *
     * @param response the response
     * @return the string
     */
    private static final String messageFor(IHttpResponseClient response) {
        // A null response gets a fixed message, and getResponse then returns null.
        if (response == null){
            return "No responce data";
        }
        // A status code of zero is read as the status line never being parsed. Any other code
        // means the header arrived but the body end was not seen.
        if (response.getStatusCode() == 0){
            return "Invalid header line for request url=" + response.getRequest().getUrl();
        }
        return "No end marker for response dat for request url=" + response.getRequest().getUrl();
    }

    /**
     * Gets the response.
     *
     * @return the response
     */
    public IHttpResponseClient getResponse() {
        return response;
    }
}
