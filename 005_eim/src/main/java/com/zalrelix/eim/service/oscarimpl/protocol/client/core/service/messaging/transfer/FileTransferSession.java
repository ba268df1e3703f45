package com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer;

/**
 * A file transfer as its observers see it.
 */
public interface FileTransferSession {
    FileTransferState getState();

    /** Whether the transfer is still going on: its state is not a terminal one. */
    boolean isActive();
}
