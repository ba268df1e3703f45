/*
 * Reports a non-success HTTP status as an I/O error, keeping the status code and naming the
 * request URL in the message.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.commonutil.io.base.IOExceptionEx;

public final class HttpStatusException extends IOExceptionEx {
    private final int statusCode;

    public HttpStatusException(IHttpResponseClient conn) {
        super("Server returns error code: " + conn.getStatusCode() + " on request " + conn.getRequest().getUrl());
        this.statusCode = conn.getStatusCode();
        // Status 200 is refused, so every instance carries a non-200 code.
        if (200 == this.statusCode) { // on success state error exception should not be created
            throw new IllegalStateException("Invalid code " + conn);
        }
    }

    public int getStatusCode() {
        return statusCode;
    }
}
