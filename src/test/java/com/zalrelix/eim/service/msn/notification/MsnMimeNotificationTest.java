/*
 * Checks that QueryParams.parse turns UTF-8 MSG payload bytes into the notification type chosen by
 * the Content-Type header, and fills its fields from the body or the format header. The messages
 * use both CRLF and bare LF line ends. A message that lacks the blank line after its headers is
 * expected to throw IllegalArgumentException.
 */
package com.zalrelix.eim.service.msn.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.service.messenger.notification.SessionInvitedNotification;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * MIME messages from MSG payloads read into their notification classes.
 */
public class MsnMimeNotificationTest {

    private static IncomingPacket read(String message) {
        return QueryParams.parse(message.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void mailNoticesAreReadFromTheirBodyHeaders() {
        // Header block, a blank line, then a body whose own header lines carry the unread counts
        // and the inbox address.
        IncomingPacket initial = read("MIME-Version: 1.0\r\n"
                + "Content-Type: text/x-msmsgsinitialemailnotification; charset=UTF-8\r\n\r\n"
                + "Inbox-Unread: 4\r\nFolders-Unread: 1\r\nInbox-URL: /cgi-bin/HoTMaiL\r\n\r\n");
        assertTrue(initial instanceof InitialEmailNotification);
        InitialEmailNotification counts = (InitialEmailNotification) initial;
        assertEquals(Integer.valueOf(4), counts.getInboxUnread());
        assertEquals(Integer.valueOf(1), counts.getFoldersUnread());
        assertEquals("/cgi-bin/HoTMaiL", counts.getInboxUrl());

        // Same shape with bare LF line ends. The subject is an RFC 2047 Q-encoded word, where the
        // underscore becomes a space, and the folder value ACTIVE is expected back as "Inbox".
        IncomingPacket active = read("MIME-Version: 1.0\n"
                + "Content-Type: text/x-msmsgsactivemailnotification; charset=UTF-8\n\n"
                + "From: Ann\nSubject: =?utf-8?Q?Caf=C3=A9_time?=\nDest-Folder: ACTIVE\n"
                + "From-Addr: ann@example.com\n\n");
        ActiveMailNotification mail = (ActiveMailNotification) active;
        assertEquals("Caf\u00e9 time", mail.getSubject());
        assertEquals("Inbox", mail.getDestFolder());
        assertEquals("ann@example.com", mail.getFromAddr());
    }

    @Test
    public void chatTextKeepsItsFont() {
        // The format header is percent-encoded, so FN=Comic%20Sans gives "Comic Sans". EF=BU turns
        // on bold and underline but not italic.
        IncomingPacket packet = read("MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "X-MMS-IM-Format: FN=Comic%20Sans; EF=BU; CO=ff; CS=0; PF=22\r\n\r\nhi there");
        SessionInvitedNotification text = (SessionInvitedNotification) packet;
        assertEquals("hi there", text.getText());
        assertEquals("Comic Sans", text.getFontName());
        // "ff" is blue-green-red order, so it is pure red
        assertEquals(0xff0000, text.getColor());
        assertTrue(text.isBold());
        assertTrue(text.isUnderline());
        assertFalse(text.isItalic());
    }

    @Test(expected = IllegalArgumentException.class)
    public void messageWithoutHeaderEndIsRejected() {
        // No blank line ends the headers, so parsing throws.
        read("Content-Type: text/plain");
    }
}
