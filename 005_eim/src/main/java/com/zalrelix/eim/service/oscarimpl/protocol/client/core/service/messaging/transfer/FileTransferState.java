package com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer;

/**
 * The stages of an OSCAR file transfer, from the invitation to its end.
 */
public enum FileTransferState {
    /** Invited, or inviting, and waiting for the answer. */
    WAITING,
    /** Accepted; the direct or proxied connection is being made. */
    CONNECTING,
    /** Connected; the file data is moving. */
    TRANSFERRING,
    /** Every file went through. */
    FINISHED,
    /** Stopped by one of the two sides. */
    CANCELLED,
    /** Stopped by an error. */
    FAILED;

    /** Whether the transfer is over in this state. */
    public boolean isTerminal() {
        return this == FINISHED || this == CANCELLED || this == FAILED;
    }
}
