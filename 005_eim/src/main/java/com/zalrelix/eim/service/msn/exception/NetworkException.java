package com.zalrelix.eim.service.msn.exception;

/**
 * The connection to an MSN server could not be made or was broken; the cause is the I/O error.
 */
public class NetworkException extends Exception {

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
