package com.zalrelix.comm;

/**
 * Told of the progress of a data transfer.
 */
public interface IListenerTransfer {
    /**
     * @return true to cancel the transfer
     */
    boolean transferProgress(EventTransferProgress event);
}
