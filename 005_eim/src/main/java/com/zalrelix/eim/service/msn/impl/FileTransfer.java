/*
 * Offers a local file to a contact by queueing a file transfer invitation in a switchboard session
 * and reporting the transfer's status. The switchboard is either the session given at construction
 * or, when only a service session was given, one chosen or requested through
 * NotificationSession.sessionWith when invite runs. Cancelling answers the invitation with CANCEL
 * in that same switchboard, but only if invite already ran. Both invite and cancel are
 * synchronized, so cancel sees the switchboard that invite picked.
 */
package com.zalrelix.eim.service.msn.impl;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.session.EIMClientSession;
import com.zalrelix.eim.model.transfer.BaseFileTransfer;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.model.transfer.TransferStatusEvent;
import com.zalrelix.eim.service.invitation.FileTransferInvitation;
import com.zalrelix.eim.service.invitation.InvitationReply;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.Session;

import java.io.File;

/**
 * Offers a file to a contact with a file transfer invitation in a switchboard session: the open
 * session with the contact, or a new one the service session asks for. The contact's answer is
 * handled by the invitation classes.
 */
public class FileTransfer extends BaseFileTransfer implements EIMClientSession {

    private final Session session;
    private final ServiceListener listener;
    private final UidUser contact;
    /**
     * Built once per transfer; the constructor attaches the file and the status hook before any
     * session sees it.
     */
    private final FileTransferInvitation invitation = new FileTransferInvitation();
    /**
     * The switchboard the invitation was queued in; null until invite runs, and cancel uses it to
     * decide whether a CANCEL must be sent.
     */
    private Switchboard sent;

    public FileTransfer(Session session, UidUser contact, File file) {
        // The service session is taken from the given session's status info, so both public
        // constructors end with a listener.
        this(session, session.getStatusInfo(), contact, file);
    }

    public FileTransfer(ServiceListener listener, UidUser contact, File file) {
        this(null, listener, contact, file);
    }

    private FileTransfer(Session session, ServiceListener listener, UidUser contact, File file) {
        this.session = session;
        this.listener = listener;
        this.contact = contact;
        invitation.attachFile(file);
        // Status events of the invitation's transfer are routed to this object's fireEvent, so its
        // listeners hear them.
        invitation.setTransfer(file, this::fireEvent);
    }

    public synchronized void invite() {
        // With no session given, the listener must be a NotificationSession, and the chosen
        // session must be a Switchboard; otherwise a ClassCastException leaves invite before
        // anything is queued or fired.
        Session target = session != null ? session : ((NotificationSession) listener).sessionWith(contact);
        sent = (Switchboard) target;
        sent.queueMessage(invitation);
        fireEvent(new TransferStatusEvent(TransferStatus.Negotiate));
    }

    public synchronized void cancel(String reason) {
        // A cancel before invite sends nothing to the contact; the Cancelled event still fires in
        // both cases.
        if (sent != null) {
            InvitationReply reply = new InvitationReply(invitation);
            reply.setCancelCode("CANCEL");
            sent.queueMessage(reply);
        }
        fireEvent(new TransferStatusEvent(TransferStatus.Cancelled));
    }
}
