package com.zalrelix.eim.util.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Writes a styled document as RTF text, using the RTF writer of Swing's RTF editor kit.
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
        final ByteArrayOutputStream out = new ByteArrayOutputStream(doc.getLength() * 2 + 64);
        new RTFEditorKit().write(out, doc, 0, doc.getLength());
        // RTF output is 7-bit: other characters are written as escapes.
        writer.write(out.toString("US-ASCII"));
        writer.flush();
    }
}
