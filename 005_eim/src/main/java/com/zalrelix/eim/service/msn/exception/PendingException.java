package com.zalrelix.eim.service.msn.exception;

/**
 * The sign-in stopped before the server accepted the account's credentials.
 */
public class PendingException extends Exception {

    public PendingException(String message) {
        super(message);
    }
}
