package com.zalrelix.eim.service.msn.notification;

import com.zalrelix.eim.service.messenger.notification.SessionInvitedNotification;
import com.zalrelix.eim.util.mime.ContentCodec;

import java.nio.ByteBuffer;

/**
 * Reads the MIME message of an MSG payload into the IncomingPacket its content type calls for.
 */
public final class QueryParams {

    private QueryParams() {
    }

    /**
     * The headers end at the first empty line; what follows is the body. A message of a type
     * with no class of its own gives a plain IncomingPacket.
     *
     * @throws IllegalArgumentException when the message has no empty line after its headers
     */
    public static IncomingPacket parse(byte[] message) {
        int bodyStart = -1;
        for (int i = 0; i + 1 < message.length; i++) {
            if (message[i] == '\n' && message[i + 1] == '\n') {
                bodyStart = i + 2;
                break;
            }
            if (i + 3 < message.length && message[i] == '\r' && message[i + 1] == '\n'
                    && message[i + 2] == '\r' && message[i + 3] == '\n') {
                bodyStart = i + 4;
                break;
            }
        }
        if (bodyStart < 0) {
            throw new IllegalArgumentException("No end of MIME headers");
        }
        String head = ContentCodec.decode(ByteBuffer.wrap(message, 0, bodyStart));
        IncomingPacket probe = new IncomingPacket();
        probe.headers.parse(head);
        String type = probe.getContentType();
        IncomingPacket packet = create(type == null ? "" : type.toLowerCase());
        packet.headers.parse(head);
        byte[] body = new byte[message.length - bodyStart];
        System.arraycopy(message, bodyStart, body, 0, body.length);
        packet.parse(body);
        return packet;
    }

    private static IncomingPacket create(String type) {
        if (type.startsWith("text/x-msmsgsprofile")) {
            return new ProfileNotification();
        }
        if (type.startsWith("text/x-msmsgsinitialemailnotification")) {
            return new InitialEmailNotification();
        }
        if (type.startsWith("text/x-msmsgsactivemailnotification")) {
            return new ActiveMailNotification();
        }
        if (type.startsWith("text/x-msmsgsinitialmdatanotification")
                || type.startsWith("text/x-msmsgsoimnotification")) {
            return new MailDataNotification();
        }
        if (type.startsWith("text/plain")) {
            return new SessionInvitedNotification();
        }
        return new IncomingPacket();
    }
}
