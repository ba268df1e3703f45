package com.zalrelix.eim.util.text;

import java.io.IOException;
import java.io.Writer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Writes a styled document (one read from RTF or HTML) as the HTML that the converter's callers of
 * it (HTML to HTML 4, RTF to HTML) hand on: a body of text runs in b, i and u tags, line breaks as
 * br, with no head.
 */
public class RtfDocumentWriter {

    private final Writer writer;
    private final StyledDocument doc;

    public RtfDocumentWriter(Writer writer, StyledDocument doc) {
        if (null == writer) throw new NullPointerException("writer");
        if (null == doc) throw new NullPointerException("doc");
        this.writer = writer;
        this.doc = doc;
    }

    public void write() throws IOException, BadLocationException {
        final StringBuilder out = new StringBuilder("<html><body>");
        for (int pos = 0; pos < doc.getLength();) {
            final Element run = doc.getCharacterElement(pos);
            final int end = Math.min(run.getEndOffset(), doc.getLength());
            final AttributeSet a = run.getAttributes();
            final String[] tags = { StyleConstants.isBold(a) ? "b" : null, StyleConstants.isItalic(a) ? "i" : null,
                StyleConstants.isUnderline(a) ? "u" : null };
            for (int i = 0; i < tags.length; i++) if (null != tags[i]) out.append('<').append(tags[i]).append('>');
            out.append(doc.getText(pos, end - pos).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"));
            for (int i = tags.length - 1; i >= 0; i--) if (null != tags[i]) out.append("</").append(tags[i]).append('>');
            pos = end;
        }
        // The document's closing line break is not part of the message.
        final String html = out.toString().replaceAll("(<br>)+$", "");
        writer.write(html + "</body></html>");
        writer.flush();
    }
}
