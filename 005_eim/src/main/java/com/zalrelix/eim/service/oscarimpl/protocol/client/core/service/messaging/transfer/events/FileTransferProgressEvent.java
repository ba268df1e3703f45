/*
 * Carries how far one file's data has gone as name, position and size, and folds them into the
 * base event's description.
 */
package com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.events;

/**
 * How far the data of one file has gone.
 */
public class FileTransferProgressEvent extends FileTransferEvent {
    private final String fileName;
    private final long position;
    private final long size;

    public FileTransferProgressEvent(final String fileName, final long position, final long size) {
        // The description joins the three values, so file a.txt at position 512 of 1024 reads
        // "a.txt 512/1024".
        super(fileName + " " + position + "/" + size);
        this.fileName = fileName;
        this.position = position;
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public long getPosition() {
        return position;
    }

    public long getSize() {
        return size;
    }
}
