/*
 * Checks the binary YMSG codec of ProtocolSession in both directions. An outgoing instant message
 * is encoded and its 20-byte header and key/value body are inspected. Hand-built frames are then
 * read back with readPacket and turned into MessagePacket objects by parsePackets. Both tests
 * share one session, whose protocol type must be set to binary before any encoding or reading. The
 * frame layout this file expects is: magic in bytes 0 to 3, body length in bytes 8 and 9, action
 * in 10 and 11, session id in 16 to 19, then pairs each closed by C0 80.
 */
package com.zalrelix.eim.service.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.Message;
import com.zalrelix.eim.service.session.SettingsFile;
import com.zalrelix.eim.service.session.TransportException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * Yahoo! messages in the binary YMSG format: a message the client sends, and one the server
 * delivers, read back into the message it carries.
 */
public class YimBinaryPacketTest {

    /**
     * The local user is "me", which the encoder writes as the sender under key 1 and which the
     * inbound frame carries under key 5.
     */
    private final IdentityManager identity = new IdentityManager(new EIMClientIdent("", "YIM", "", "me"));
    /**
     * Built from a file name the test never writes; the session takes its identity from the
     * manager above.
     */
    private final ProtocolSession protocol = new ProtocolSession(new SettingsFile(new File("no-such-yim.properties")), identity);

    /**
     * Appends one body pair: the key as decimal ASCII digits, C0 80, the value in UTF-8, then C0
     * 80 again. For key 14 and "hi" that gives 31 34 C0 80 68 69 C0 80.
     */
    private static void pair(final ByteArrayOutputStream out, final int key, final String value) {
        final byte[] k = String.valueOf(key).getBytes(StandardCharsets.UTF_8);
        final byte[] v = value.getBytes(StandardCharsets.UTF_8);
        out.write(k, 0, k.length);
        out.write(0xc0);
        out.write(0x80);
        out.write(v, 0, v.length);
        out.write(0xc0);
        out.write(0x80);
    }

    @Test
    public void messagesGoOutAndComeBackInYmsgFrames() throws Exception {
        // Binary framing has to be chosen before encodePacket or readPacket is called.
        protocol.setProtocolType(ProtocolSession.PROTO_BINARY);
        // Session id 0x01020304 must come out big-endian, as the bytes 1, 2, 3, 4 at offsets 16 to
        // 19.
        protocol.setUidSession(0x01020304L);

        final byte[] sent = protocol.encodePacket(protocol.createInstanceMessagePacket(identity.createUidUser("bob"), "h\u00e9llo", new Date(), 0));
        assertArrayEquals("YMSG".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(sent, 4));
        // Bytes 8 and 9 hold the body length, big-endian, not counting the 20-byte header.
        assertEquals(sent.length - 20, ((sent[8] & 0xff) << 8) | (sent[9] & 0xff));
        assertEquals(0x06, ((sent[10] & 0xff) << 8) | (sent[11] & 0xff));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(sent, 16, 20));
        // key/value pairs, each closed by C0 80; the text in UTF-8
        final String sep = "\u00c0\u0080";
        // Decoding as ISO-8859-1 maps each byte to one char, so the C0 80 separators and the raw
        // UTF-8 bytes can be matched as strings.
        final String latin = new String(sent, 20, sent.length - 20, StandardCharsets.ISO_8859_1);
        // The sender pair may open the body, with no separator before it, or it may follow another
        // pair.
        assertTrue(latin, latin.contains(sep + "1" + sep + "me" + sep) || latin.startsWith("1" + sep + "me" + sep));
        assertTrue(latin, latin.contains(sep + "5" + sep + "bob" + sep));
        // The text must appear as its UTF-8 bytes: é becomes C3 A9, which shows here as two
        // Latin-1 chars.
        assertTrue(latin, latin.contains("14" + sep + new String("h\u00e9llo".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + sep));

        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        pair(body, 5, "me");
        pair(body, 4, "bob");
        pair(body, 14, "hi \u00fc");
        // Key 15 carries the time in seconds; 1000 must be read back as 1000000 ms.
        pair(body, 15, "1000");
        pair(body, 97, "1");
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write("YMSG".getBytes(StandardCharsets.US_ASCII));
        // Only the low byte of the body length is set, so this body must stay under 256 bytes;
        // action 0x06 and session id 7 follow it.
        frame.write(new byte[] {0, 16, 0, 0, 0, (byte) body.size(), 0, 0x06, 0, 0, 0, 1, 0, 0, 0, 7});
        body.writeTo(frame);
        final InboundPacket packet = protocol.readPacket(new ByteArrayInputStream(frame.toByteArray()));
        final List parsed = protocol.parsePackets(packet);
        final MessagePacket message = (MessagePacket) parsed.get(0);
        assertEquals(1, message.getMessages().size());
        final Message received = message.getMessages().get(0);
        assertEquals("bob", received.getFrom().toString().toLowerCase());
        assertEquals("hi \u00fc", received.getText());
        assertEquals(1000000L, received.getTimestamp().getTime());
    }

    /**
     * Builds a whole frame with the given four-letter magic and action. The length again takes a
     * single byte, so the body must stay under 256 bytes.
     */
    private static byte[] frame(final String magic, final int action, final ByteArrayOutputStream body) throws Exception {
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(magic.getBytes(StandardCharsets.US_ASCII));
        frame.write(new byte[] {0, 16, 0, 0, 0, (byte) body.size(), (byte) (action >> 8), (byte) action, 0, 0, 0, 0, 0, 0, 0, 1});
        body.writeTo(frame);
        return frame.toByteArray();
    }

    @Test
    public void badFramesAreRefusedWithoutLosingTheNextOne() throws Exception {
        protocol.setProtocolType(ProtocolSession.PROTO_BINARY);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        pair(body, 5, "me");
        pair(body, 4, "bob");
        pair(body, 14, "after");

        try {
            // A wrong magic is refused with TransportException, and no packet is returned.
            protocol.readPacket(new ByteArrayInputStream(frame("XMSG", 0x06, body)));
            fail("a frame without the YMSG magic is refused");
        } catch (TransportException expected) {
        }

        // an action the codec does not know is reported after its body was read
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The frame with the unknown action comes first, and a good frame follows it in the same
        // stream.
        stream.write(frame("YMSG", 0x7ff0, body));
        stream.write(frame("YMSG", 0x06, body));
        final ByteArrayInputStream in = new ByteArrayInputStream(stream.toByteArray());
        try {
            protocol.readPacket(in);
            fail("unknown action");
        } catch (UnknownActionException expected) {
            // The exception carries the action number that was read from bytes 10 and 11.
            assertEquals(0x7ff0, expected.getActionUid());
        }
        // This read has to start at the second frame, which works only because the body of the
        // refused frame was consumed.
        final MessagePacket next = (MessagePacket) protocol.parsePackets(protocol.readPacket(in)).get(0);
        assertEquals("after", next.getMessages().get(0).getText());
    }
}
