package com.zalrelix.eim.service.msn.notification;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.util.mime.ContentCodec;
import com.zalrelix.eim.util.mime.HeaderMap;
import com.zalrelix.eim.util.text.IdValidator;

import java.nio.ByteBuffer;

/**
 * A MIME message received in the payload of MSG: its header lines and its body. QueryParams reads
 * the headers and picks the class by content type; parse then reads the body and process hands
 * the message on.
 */
public class IncomingPacket {

    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * The header lines of the message.
     */
    protected final HeaderMap headers = new HeaderMap();

    private String contentType;
    private byte[] content;
    private UidUser sender;

    protected IncomingPacket() {
    }

    /**
     * The content type header, or the type the class was made for when the header is missing.
     */
    public String getContentType() {
        String type = headers.getString(CONTENT_TYPE);
        return type != null ? type : contentType;
    }

    protected void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Keeps the body and reads it through {@link #parse(ByteBuffer)}.
     */
    protected void parse(byte[] content) {
        this.content = content;
        parse(ByteBuffer.wrap(content));
    }

    /**
     * Subclasses read their fields from the body here; the buffer wraps the whole body.
     */
    protected void parse(ByteBuffer content) {
        if (this.content == null) {
            this.content = new byte[content.remaining()];
            content.duplicate().get(this.content);
        }
    }

    /**
     * Hands the message, sent by uidUser, to the session.
     */
    protected void process(MsnSession session, UidUser uidUser) {
        sender = uidUser;
    }

    /**
     * The user the message came from, once it was processed.
     */
    public UidUser getSender() {
        return sender;
    }

    /**
     * The message for a trace: its headers and body, the body in hex when binary is set.
     */
    public String format(boolean binary) {
        String body;
        if (content == null) {
            body = "";
        } else if (binary) {
            body = IdValidator.toHex(content);
        } else {
            body = ContentCodec.decode(ByteBuffer.wrap(content));
        }
        return getClass().getSimpleName() + " [" + getContentType() + "]\n" + body;
    }

    @Override
    public String toString() {
        return format(false);
    }
}
