package com.zalrelix.comm.handler;

import com.zalrelix.comm.common.support.ProxyIoException;

/**
 * Thrown to indicate that a proxy failed.
 */
public class ProxyFailureException extends ProxyIoException {

    /**
     * Takes only a message; no cause is attached.
     */
    public ProxyFailureException(String message) {
        super(message);
    }
}
