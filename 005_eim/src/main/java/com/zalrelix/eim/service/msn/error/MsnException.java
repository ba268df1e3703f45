package com.zalrelix.eim.service.msn.error;

/**
 * An error met while reading or handling what an MSN server sent.
 */
public class MsnException extends Exception {

    public MsnException(String message, Throwable cause) {
        super(message, cause);
    }
}
