/*
 * Being a checked IOException, it passes through code that declares IOException, and the second
 * constructor keeps the underlying cause.
 */
package com.zalrelix.comm.common.support;

import java.io.IOException;

/**
 * Failure while connecting through a proxy.
 */
public class ProxyIoException extends IOException {
    private static final long serialVersionUID = 1L;

    public ProxyIoException(String message) {
        super(message);
    }

    public ProxyIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
