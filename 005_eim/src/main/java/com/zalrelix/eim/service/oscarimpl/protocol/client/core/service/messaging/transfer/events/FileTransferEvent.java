package com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.events;

/**
 * Something that happened to a file transfer; the description says what.
 */
public class FileTransferEvent {
    private final String description;

    public FileTransferEvent(final String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + description;
    }
}
