package com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer;

import com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.events.FileTransferEvent;

/**
 * Told of the state changes of a file transfer and of the other events on its way (progress).
 */
public interface FileTransferObserver {
    void onStateChange(FileTransferSession session, FileTransferState state, FileTransferEvent reason);

    void onEvent(FileTransferSession session, FileTransferEvent event);
}
