package com.zalrelix.eim.service.xmpp.chat;

/**
 * Thrown to indicate that there is an error in account registration.
 *
 */
public class RegistrationException extends Exception {

    /**
     * Creates a new exception with the specified message.
     *
     * @param message details about the exception.
     */
    public RegistrationException(String message) {
        super(message);
    }

    /**
     * Creates a new exception with the specified message and parent exception.
     *
     * @param message details about the exception.
     * @param cause   the parent exception.
     */
    public RegistrationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new exception with the specified parent exception.
     *
     * @param cause the parent exception.
     */
    public RegistrationException(Throwable cause) {
        // With only a cause, the message is cause.toString(), or null when the cause is null.
        super(cause);
    }

}
