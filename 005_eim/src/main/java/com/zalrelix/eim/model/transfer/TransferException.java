package com.zalrelix.eim.model.transfer;

/**
 * A file transfer operation that does not fit the state of its session, e.g. an unknown session or
 * file.
 */
public class TransferException extends Exception {
    public TransferException(String message) {
        super(message);
    }
}
