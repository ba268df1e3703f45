/*
 * Checks IcbmCodec's channel 1 encoding byte for byte, and ConversationManager's handling of
 * received messages, typing notices and send errors on family 4. Incoming SNACs are fed in through
 * the shared fake FLAP layer. Listener callbacks append strings to one list, so a single assertion
 * checks both their content and their order.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

import com.zalrelix.eim.service.oscar.OscarFakeFlaps;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalrelix.eim.service.flap.proxy.FlapEventListener;
import com.zalrelix.eim.service.flap.proxy.FlapPacket;
import com.zalrelix.eim.service.flap.proxy.FlapPacketEvent;
import com.zalrelix.eim.service.flap.proxy.FlapPacketFactory;
import com.zalrelix.eim.service.flap.proxy.FlapPacketListener;
import com.zalrelix.eim.service.flap.proxy.FlapProcessor;
import com.zalrelix.eim.service.flap.proxy.IncomingFlap;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Instant messages (ICBM channel 1) and typing notifications on the wire, and the conversations
 * they start.
 */
public class OscarIcbmMessagingTest {

    private final OscarFakeFlaps fake = new OscarFakeFlaps();
    private final List<byte[]> written = fake.written;
    private final FlapProcessor flaps = fake.flaps;

    /**
     * All SNACs fed in here belong to family 4.
     */
    private void receive(final int subtype, final long reqid, final byte[] data) throws IOException {
        fake.receive(4, subtype, reqid, data);
    }

    @Test
    public void messageIsEncodedForChannelOne() {
        final byte[] cookie = {1, 2, 3, 4, 5, 6, 7, 8};
        final byte[] data = IcbmCodec.encodeMessage(cookie, "Bob", new SimpleMessage("hi", 1, true, false));
        // The expected bytes are: the cookie, channel 1, and the length-prefixed "Bob". Then TLV 2
        // of length 15, which holds a 5 1 fragment of length 1 with byte 1, and a 1 1 fragment of
        // length 6 with 2-byte charset 0, 2-byte subcharset 0 and "hi". Last comes an empty TLV 4.
        // That gives 15 = (4 + 1) + (4 + 6).
        final byte[] expected = {1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 3, 'B', 'o', 'b',
            0, 2, 0, 15, 5, 1, 0, 1, 1, 1, 1, 0, 6, 0, 0, 0, 0, 'h', 'i',
            0, 4, 0, 0};
        assertArrayEquals(expected, data);

        // text beyond ASCII goes as UCS-2, and reads back the same
        final byte[] wide = IcbmCodec.encodeMessage(cookie, "Bob", new SimpleMessage("\u00e9t\u00e9", 2, false, true));
        // Offset 28 is the low byte of the charset in the text fragment (offset 14 TLV type, 18
        // first fragment header, 23 text fragment header, 27 charset), and here it is 2.
        assertEquals(0x02, wide[28]);
        // The range from offset 18 covers header plus capability byte (5), text fragment header
        // (4), charset (4), and the three UCS-2 characters (6).
        assertEquals("\u00e9t\u00e9", IcbmCodec.readText(com.zalrelix.eim.service.oscar.protocol.ByteBlock.wrap(Arrays.copyOfRange(wide, 18, 18 + 5 + 4 + 4 + 6))));
    }

    @Test
    public void receivedMessagesStartConversations() throws Exception {
        final ConversationManager manager = new ConversationManager(new SnacProcessor(flaps));
        final List<String> events = new ArrayList<String>();
        final ImConversationListener conversationListener = new ConversationAdapter() {
            @Override
            public void messageReceived(final Conversation conversation, final MessageEvent message) {
                events.add("message " + message.getFrom() + " " + message.getMessage().getText() + " " + message.getMessage().isAutoResponse());
            }

            @Override
            public void typingReceived(final Conversation conversation, final TypingEvent event) {
                events.add("typing " + event.getFrom() + " " + event.getTypingState());
            }
        };
        manager.addListener(new ConversationManagerListener() {
            public void conversationStarted(final ConversationManager m, final Conversation conversation) {
                events.add("started " + conversation.getBuddy());
                conversation.addListener(conversationListener);
            }

            public void buddyInfoUpdated(final ConversationManager m, final ScreenName buddy, final BuddyMessageInfo info) {
                events.add("info " + buddy + " " + info.getWarningLevel() + " " + info.getUserFlags());
            }

            public void messageFailed(final ConversationManager m, final ImMessage message, final Set errors) {
                events.add("failed " + message.getText() + " " + errors);
            }
        });

        final ByteArrayOutputStream in = new ByteArrayOutputStream();
        // The incoming message starts with cookie, channel 1, the length-prefixed "Alice", warning
        // level 3 and a user info TLV count of 1.
        in.write(new byte[] {9, 9, 9, 9, 9, 9, 9, 9, 0, 1, 5, 'A', 'l', 'i', 'c', 'e', 0, 3, 0, 1});
        // one user info TLV: the user class flags
        in.write(new byte[] {0, 1, 0, 2, 0, 0x10});
        final byte[] text = "hell\u00f6".getBytes(StandardCharsets.UTF_16BE);
        // TLV 2 of length 9 + 4 + 4 + 10: a 5 1 fragment carrying 5 bytes, then a text fragment
        // with charset 2 and subcharset 0. "hellö" is 5 UCS-2 characters, 10 bytes.
        in.write(new byte[] {0, 2, 0, (byte) (9 + 4 + 4 + text.length), 5, 1, 0, 5, 1, 1, 1, 1, 2, 1, 1, 0, (byte) (4 + text.length), 0, 2, 0, 0});
        in.write(text);
        // The message ends with an empty TLV 4, and the expected event reports it as an
        // auto-response.
        in.write(new byte[] {0, 4, 0, 0});
        receive(IcbmCodec.RECEIVE, 0, in.toByteArray());

        // The typing notice has a zero cookie, channel 1, the name "alice" and state 2, which is
        // reported as TYPING.
        receive(IcbmCodec.TYPING, 0, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 5, 'a', 'l', 'i', 'c', 'e', 0, 2});
        // The buddy info (warning 3, flags 0x10 = 16) comes before the conversation starts. The
        // typing notice for "alice" starts no second conversation.
        assertEquals(Arrays.asList("info Alice 3 16", "started Alice", "message Alice hell\u00f6 true", "typing alice TYPING"), events);

        // a message the server refuses is reported with its error code
        manager.sendMessage(new ScreenName("Carl"), new SimpleMessage("yo", 1, false, true));
        final byte[] sent = written.get(written.size() - 1);
        // Byte 3 is the low byte of the subtype, so 6 marks the outgoing message.
        assertEquals(6, sent[3]);
        // The request id is rebuilt big-endian from bytes 6 to 9, so the error reply can point at
        // the message it refers to.
        final long reqid = ((sent[6] & 0xffL) << 24) | ((sent[7] & 0xffL) << 16) | ((sent[8] & 0xffL) << 8) | (sent[9] & 0xffL);
        // Error code 4 for that request id must turn into messageFailed for "yo", with error set
        // [4].
        receive(IcbmCodec.ERROR, reqid, new byte[] {0, 4});
        assertEquals("failed yo [4]", events.get(events.size() - 1));
    }
}
