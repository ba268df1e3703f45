/*
 * Proxy I/O exception that also carries the HTTP status code and status message, both fixed at
 * construction and readable through final getters.
 */
package com.zalrelix.comm.handler;

import com.zalrelix.comm.common.support.ProxyIoException;

public class ProxyHttpResponseException extends ProxyIoException {
    private final int statusCode;
    private final String statusMessage;

    public ProxyHttpResponseException(String message, int statusCode, String statusMessage) {
        super(message);
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getStatusMessage() {
        return statusMessage;
    }
}
