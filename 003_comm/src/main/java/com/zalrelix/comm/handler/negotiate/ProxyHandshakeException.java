/*
 * Proxy I/O exception for handshake failures, built from a message and optionally an underlying
 * cause.
 */
package com.zalrelix.comm.handler.negotiate;

import com.zalrelix.comm.common.support.ProxyIoException;

public class ProxyHandshakeException extends ProxyIoException {
    public ProxyHandshakeException(String message) {
        super(message);
    }

    public ProxyHandshakeException(String message, Throwable cause) {
        super(message, cause);
    }
}
