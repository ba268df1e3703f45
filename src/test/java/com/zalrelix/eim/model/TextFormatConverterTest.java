/*
 * Builds a converter from the capabilities of a client created with an in-memory temp storage
 * provider, then checks that both HTML and RTF status messages come out as HTML.
 */
package com.zalrelix.eim.model;

import static org.junit.Assert.assertEquals;

import com.zalrelix.eim.storage.TempStorageProvider;

import org.junit.Test;

/** Incoming formatted messages reach the chat window as HTML, whatever the network sent. */
public class TextFormatConverterTest {

    @Test
    public void incomingHtmlAndRtfAreDecodedToHtml() {
        final TextFormatConverter converter = new TextFormatConverter(EIMFactoryClient.getInstance()
                .createClient(new EIMClientIdentAuth("", 10, "", "someone", "pw", null), null, new TempStorageProvider()).getCaps());
        final StatusMessage html = converter.updateMessage(new StatusMessage("<HTML><BODY>hi <b>bob</b><br>&lt;x&gt;</BODY></HTML>", "html"));
        assertEquals("html", html.getFormat());
        // The HTML and BODY wrappers are dropped, b becomes a bold span, and the escaped entities
        // stay escaped rather than turning into tags.
        assertEquals("hi <span style=\"font-weight: bold;\">bob</span><br>&lt;x&gt;", html.getText());
        final StatusMessage rtf = converter.updateMessage(new StatusMessage("{\\rtf1\\ansi hi\\par \\b bob\\b0}", "rtf"));
        // In RTF, \par becomes a br tag, and the \b ... \b0 pair becomes a bold span around the
        // text between them.
        assertEquals("hi<br><span style=\"font-weight: bold;\">bob</span>", rtf.getText());
    }
}
