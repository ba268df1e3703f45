package com.zalrelix.eim;

/**
 * Listener of the state of a file transfer.
 */
public interface IFileTransferListener {

    void receivedState(final IFileTransfer session, final FileTransferEvent event);
}
