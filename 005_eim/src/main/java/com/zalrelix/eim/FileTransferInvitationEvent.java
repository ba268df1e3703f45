package com.zalrelix.eim;

/**
 * A user offers files: the transfer waits to be accepted or rejected.
 */
public class FileTransferInvitationEvent {

    private final IFileTransferIncoming transfer;

    public FileTransferInvitationEvent(final IFileTransferIncoming transfer) {
        if (null == transfer) throw new NullPointerException("transfer");
        this.transfer = transfer;
    }

    public IFileTransferIncoming getTransfer() {
        return transfer;
    }

    @Override
    public String toString() {
        return "FT invitation " + transfer;
    }
}
