package com.zalrelix.eim.service.msn.exception;

/**
 * The server sent something the protocol does not allow at that point.
 */
public class ServiceError extends Exception {

    public ServiceError(String message, Throwable cause) {
        super(message, cause);
    }
}
