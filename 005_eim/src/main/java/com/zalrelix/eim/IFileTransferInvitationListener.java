package com.zalrelix.eim;

/**
 * Listener of the files offered to the owner.
 */
public interface IFileTransferInvitationListener {

    void receivedInvitation(final FileTransferInvitationEvent event);
}
