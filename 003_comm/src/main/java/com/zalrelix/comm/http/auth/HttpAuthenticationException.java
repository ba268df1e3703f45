package com.zalrelix.comm.http.auth;

import java.io.IOException;

/**
 * An HTTP log-on cannot be done: a challenge cannot be read or answered.
 */
public class HttpAuthenticationException extends IOException {
    private static final long serialVersionUID = 1L;

    public HttpAuthenticationException(String message) {
        super(message);
    }

    public HttpAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
