package com.zalrelix.eim.service.msn.protocol.message;

import com.zalrelix.eim.service.messenger.notification.NotificationMessage;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.request.MessageCommand;
import com.zalrelix.eim.service.msn.notification.TextStyle;
import com.zalrelix.eim.util.text.IdValidator;

import java.nio.charset.StandardCharsets;

/**
 * A text message of a switchboard session: plain text, or rich text carrying its font, effects
 * and colour in the X-MMS-IM-Format header. It is sent acknowledged, so the server answers ACK or
 * NAK.
 */
public class MsnMessage extends NotificationMessage {

    public static final int TYPE_PLAIN = 1;
    public static final int TYPE_RICH = 2;

    private final int type;
    private final String text;
    private final String format;

    public MsnMessage(String text) {
        this(TYPE_PLAIN, text, null);
    }

    public MsnMessage(TextStyle style) {
        this(TYPE_RICH, style.getText(), style.getFormat());
    }

    private MsnMessage(int type, String text, String format) {
        this.type = type;
        this.text = text == null ? "" : text;
        this.format = format;
        setContentType("text/plain; charset=UTF-8");
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    @Override
    public MessageCommand[] buildRequests(RequestQueue queue) {
        MessageCommand request = new MessageCommand(queue);
        request.setType(MessageCommand.ALERT);
        request.setPayload(toString());
        return new MessageCommand[] {request};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MIME-Version: 1.0\r\nContent-Type: ").append(getContentType()).append("\r\n");
        if (format != null) {
            sb.append("X-MMS-IM-Format: ").append(format).append("\r\n");
        }
        return sb.append("\r\n").append(text).toString();
    }

    /**
     * The message as sent, the body in hex when binary is set.
     */
    public String dump(boolean binary) {
        String message = toString();
        return binary ? IdValidator.toHex(message.getBytes(StandardCharsets.UTF_8)) : message;
    }
}
