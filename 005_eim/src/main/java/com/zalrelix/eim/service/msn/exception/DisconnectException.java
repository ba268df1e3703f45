package com.zalrelix.eim.service.msn.exception;

/**
 * The server closed the session (OUT), for example because the account signed in elsewhere.
 */
public class DisconnectException extends Exception {

    public DisconnectException(String message) {
        super(message);
    }
}
