/*
 * Holds a file that a contact offered in a switchboard session until the user answers it.
 * Accepting points the invitation at the local target file and at this object's event hook, then
 * answers with a FileTransferResponse. Rejecting or cancelling answers with an InvitationReply
 * that carries REJECT or CANCEL. Every answer goes onto the connection's message queue and is
 * flushed at once; listeners hear the matching status event only after that flush returns, or a
 * failure event if it throws.
 */
package com.zalrelix.eim.service.msn.data;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.transfer.BaseFileTransfer;
import com.zalrelix.eim.model.transfer.FileTransferCallback;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.model.transfer.TransferStatusEvent;
import com.zalrelix.eim.service.invitation.FileTransferInvitation;
import com.zalrelix.eim.service.invitation.FileTransferResponse;
import com.zalrelix.eim.service.invitation.InvitationReply;
import com.zalrelix.eim.service.messenger.Transfer;
import com.zalrelix.eim.service.messenger.notification.NotificationMessage;
import com.zalrelix.eim.service.messenger.protocol.MsnSession;
import com.zalrelix.eim.service.msn.ServiceListener;

import java.io.File;
import java.io.IOException;

/**
 * A file a contact offers in a switchboard session, waiting for the user's answer. A refusal goes
 * back as a cancellation of the contact's invitation; an acceptance as its ACCEPT, after which
 * the file comes into the destination directory (FileTransferResponse).
 */
public class FileTransferRequest extends BaseFileTransfer implements Transfer, FileTransferCallback {

    private final ServiceListener listener;
    /**
     * The connection the answers travel on: they are added to its message queue and written by its
     * flush.
     */
    private final MsnSession connection;
    private final FileTransferInvitation invitation;
    private final UidUser sender;
    /**
     * Null until setDestination is called; while null, getPath gives the bare offered name with no
     * directory.
     */
    private File destination;

    public FileTransferRequest(ServiceListener listener, MsnSession connection, FileTransferInvitation invitation,
            UidUser sender) {
        this.listener = listener;
        this.connection = connection;
        this.invitation = invitation;
        this.sender = sender;
    }

    public UidUser getId() {
        return sender;
    }

    public String getFileName() {
        return invitation.getFile();
    }

    public long getFileSize() {
        return invitation.getFileSize();
    }

    /**
     * Where the file would be saved: the destination directory and the offered name.
     */
    public String getPath() {
        // Only the last name element of the offered name is kept. For example an offer
        // "docs/a.txt" with destination /tmp gives /tmp/a.txt, and with no destination gives
        // a.txt.
        String name = new File(getFileName()).getName();
        return destination == null ? name : new File(destination, name).getPath();
    }

    public ServiceListener getSession() {
        return listener;
    }

    public void setDestination(File directory) {
        destination = directory;
    }

    public void accept() {
        // The target file and the status hook are handed to the invitation before the ACCEPT is
        // queued and flushed, so they are in place by the time the answer is written.
        invitation.setTransfer(new File(getPath()), this::fireEvent);
        send(new FileTransferResponse(invitation), new TransferStatusEvent(TransferStatus.Accepted));
    }

    public void reject(String reason) {
        answer("REJECT", new TransferStatusEvent(TransferStatus.Rejected));
    }

    public void cancel(String reason) {
        answer("CANCEL", new TransferStatusEvent(TransferStatus.Cancelled));
    }

    /**
     * Reject and cancel differ only in the cancel code of the reply and the status event fired.
     */
    private void answer(String code, TransferStatusEvent event) {
        InvitationReply reply = new InvitationReply(invitation);
        reply.setCancelCode(code);
        send(reply, event);
    }

    private void send(NotificationMessage answer, TransferStatusEvent event) {
        // The answer is queued rather than written directly; the flush right after writes it
        // together with anything else waiting in that queue.
        connection.getQueue().add(answer);
        try {
            connection.flush();
            fireEvent(event);
        } catch (IOException e) {
            // On a write error the status event is not fired; listeners get a failure event that
            // carries the IOException instead.
            fireEvent(new TransferStatusEvent("The answer could not be sent", e));
        }
    }
}
