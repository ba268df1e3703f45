package com.zalrelix.eim.service.messenger.notification;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.messenger.protocol.MsnSession;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.request.MessageCommand;
import com.zalrelix.eim.service.msn.message.invitation.MsnInviteMessage;
import com.zalrelix.eim.util.text.Headers;

/**
 * A MIME message exchanged in a switchboard session. Its body is a block of header lines, kept in
 * {@link #headers}; the MIME header gives the content type.
 */
public abstract class NotificationMessage implements MsnInviteMessage {

    /**
     * The header lines of the body.
     */
    protected final Headers headers = new Headers();

    private String contentType;
    private UidUser sender;

    protected void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Called when the message arrives from invitee on session; remembers the sender.
     */
    protected void handleRequest(MsnSession session, UidUser invitee) {
        sender = invitee;
    }

    /**
     * The user the message came from, or null for a message of the user's own.
     */
    public UidUser getSender() {
        return sender;
    }

    /**
     * The commands that send this message for the given protocol version.
     */
    public abstract MessageCommand[] buildRequests(RequestQueue queue);

    /**
     * The message as sent: the MIME header, an empty line, then the body's header lines.
     */
    @Override
    public String toString() {
        return "MIME-Version: 1.0\r\nContent-Type: " + contentType + "\r\n\r\n" + headers;
    }
}
