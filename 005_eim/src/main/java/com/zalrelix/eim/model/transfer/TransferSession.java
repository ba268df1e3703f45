package com.zalrelix.eim.model.transfer;

/**
 * A service transfer session that takes the status events its protocol layer reports.
 */
public interface TransferSession
{
    void handleEvent(TransferStatusEvent event);
}
