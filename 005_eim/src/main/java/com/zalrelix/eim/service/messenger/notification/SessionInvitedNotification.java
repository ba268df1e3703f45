package com.zalrelix.eim.service.messenger.notification;

import com.zalrelix.eim.service.msn.notification.IncomingPacket;
import com.zalrelix.eim.util.mime.ContentCodec;

import java.nio.ByteBuffer;

/**
 * A chat message from a contact (text/plain): the text, and the font that the X-MMS-IM-Format
 * header gives it ({@code FN=font; EF=effects; CO=colour}).
 */
public class SessionInvitedNotification extends IncomingPacket {

    private static final String FORMAT_KEY = "X-MMS-IM-Format";

    private String text;

    public SessionInvitedNotification() {
        super();
        setContentType("text/plain; charset=UTF-8");
    }

    @Override
    protected void parse(ByteBuffer content) {
        super.parse(content);
        text = ContentCodec.decode(content);
    }

    public String getText() {
        return text;
    }

    /**
     * The font name, URL-decoded; null when the message names none.
     */
    public String getFontName() {
        String font = getFormat("FN");
        return font == null ? null : font.replace("%20", " ");
    }

    /**
     * The colour as an RGB int; the protocol writes it in hex, blue first. Black when none is
     * given or it is not hex.
     */
    public int getColor() {
        String color = getFormat("CO");
        if (color == null || color.length() == 0) {
            return 0;
        }
        int bgr;
        try {
            bgr = Integer.parseInt(color, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
        return ((bgr & 0xff) << 16) | (bgr & 0xff00) | ((bgr >> 16) & 0xff);
    }

    public boolean isBold() {
        return hasEffect('B');
    }

    public boolean isItalic() {
        return hasEffect('I');
    }

    public boolean isUnderline() {
        return hasEffect('U');
    }

    private boolean hasEffect(char effect) {
        String effects = getFormat("EF");
        return effects != null && effects.indexOf(effect) >= 0;
    }

    /**
     * The value of one field of the format header, or null.
     */
    private String getFormat(String field) {
        String format = headers.getString(FORMAT_KEY);
        if (format == null) {
            return null;
        }
        for (String part : format.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(field)) {
                return part.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
