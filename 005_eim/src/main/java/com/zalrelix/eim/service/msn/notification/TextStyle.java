package com.zalrelix.eim.service.msn.notification;

/**
 * The text of a chat message with its font, as written in the X-MMS-IM-Format header
 * ({@code FN=font; EF=effects; CO=colour; CS=0; PF=22}).
 */
public class TextStyle {

    private String text = "";
    private String fontFamily = "Arial";
    private int foreground;
    private boolean bold;
    private boolean italic;
    private boolean strikeThrough;
    private boolean underline;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    /**
     * An RGB value as Color.getRGB gives it; the alpha byte is ignored.
     */
    public void setForeground(int foreground) {
        this.foreground = foreground;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setStrikeThrough(boolean strikeThrough) {
        this.strikeThrough = strikeThrough;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    /**
     * The value of the X-MMS-IM-Format header. The font name is URL-encoded, the colour is
     * written blue-green-red in hex, as the protocol orders it.
     */
    public String getFormat() {
        StringBuilder effects = new StringBuilder();
        if (bold) effects.append('B');
        if (italic) effects.append('I');
        if (strikeThrough) effects.append('S');
        if (underline) effects.append('U');
        int bgr = ((foreground & 0xff) << 16) | (foreground & 0xff00) | ((foreground >> 16) & 0xff);
        return "FN=" + fontFamily.replace(" ", "%20") + "; EF=" + effects + "; CO=" + Integer.toHexString(bgr)
                + "; CS=0; PF=22";
    }
}
