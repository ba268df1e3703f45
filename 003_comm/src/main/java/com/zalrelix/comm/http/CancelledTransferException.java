package com.zalrelix.comm.http;

import java.io.IOException;

/**
 * A transfer was cancelled, by a listener or by closing the client.
 */
public class CancelledTransferException extends IOException {
    private static final long serialVersionUID = 1L;

    public CancelledTransferException() {
        super("Transfer cancelled");
    }

    public CancelledTransferException(String message) {
        super(message);
    }
}
