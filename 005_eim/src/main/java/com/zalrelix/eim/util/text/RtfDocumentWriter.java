package com.zalrelix.eim.util.text;

import java.io.IOException;
import java.io.Writer;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * Writes a styled document, parsed from RTF or HTML, as HTML for display: each run of text
 * escaped, in a span with its style, and line ends as br.
 */
public class RtfDocumentWriter extends StyledTextWriter {

    public RtfDocumentWriter(Writer writer, StyledDocument doc) {
        super(writer, doc);
    }

    @Override
    protected void writeText(char[] text, int start, int len, boolean accept) throws IOException {
        write(EIMHtmlUtil.formatCSS(new String(text, start, len), accumulateAttributes()));
    }

    /** A br element, or a run that is only a line end other than the document's last, is a br. */
    @Override
    protected void writeElement(Element elem) throws IOException, BadLocationException {
        if ("br".equals(elem.getName()) || (elem.getEndOffset() < getDocument().getLength()
                && "\n".equals(getDocument().getText(elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset())))) {
            write("<br>");
        } else {
            super.writeElement(elem);
        }
    }
}
