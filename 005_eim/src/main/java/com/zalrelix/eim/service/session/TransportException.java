/*
 * A checked exception for transport failures, with constructors taking a message, a message and
 * cause, or a cause alone.
 */
package com.zalrelix.eim.service.session;

public class TransportException extends Exception {
    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransportException(Throwable cause) {
        super(cause);
    }
}
