/*
 * Sends an ICQ nickname request through a fake FLAP processor and feeds the service hand-built
 * replies. requestNickname writes a family 0x15 SNAC whose TLV 1 holds a little-endian meta chunk,
 * and the test answers with a subtype 3 SNAC that carries the same request id. reply and shortInfo
 * assemble that answer. A UserInfoListener records which callbacks fire and in what order, both
 * for a successful reply and for one whose result byte fails.
 */
package com.zalrelix.eim.service.oscar.core.session.protocol.service.info;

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
import com.zalrelix.eim.service.oscar.client.impl.model.user.detail.UserDetailField;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * ICQ short-info (nickname) requests through the meta channel, and their replies.
 */
public class IcqNicknameServiceTest {

    /**
     * written collects each SNAC the service sends, and flaps is the processor handed to the
     * SnacProcessor; both come from the same fake.
     */
    private final OscarFakeFlaps fake = new OscarFakeFlaps();
    private final List<byte[]> written = fake.written;
    private final FlapProcessor flaps = fake.flaps;

    private void receive(final byte[] snac) throws IOException {
        fake.receive(snac);
    }

    /** A 0x15/0x03 SNAC whose TLV 1 holds a short-info reply chunk with the body. */
    private static byte[] reply(final int requestId, final byte[] body) {
        final ByteArrayOutputStream snac = new ByteArrayOutputStream();
        snac.write(0); snac.write(0x15); snac.write(0); snac.write(3);
        for (int i = 0; i < 6; i++) {
            snac.write(0);
        }
        // The chunk length counts the bytes after its own two-byte field: four for the number, two
        // for the reply type, two for the request id, two more, then the body, so a one-byte body
        // gives 11.
        final int chunk = 10 + body.length;
        // The TLV length is big-endian and adds the two chunk-length bytes (13 for that one-byte
        // body), while the chunk length inside is little-endian; write(int) keeps only the low
        // eight bits of each value.
        snac.write(0); snac.write(1); snac.write((chunk + 2) >> 8); snac.write(chunk + 2);
        snac.write(chunk); snac.write(chunk >> 8);
        // 12345, the number the service is built with, as four little-endian bytes (0x3039).
        snac.write(new byte[] {(byte) 0x39, 0x30, 0, 0}, 0, 4);
        snac.write(0xDA); snac.write(0x07);
        // The request id is written low byte first, so the reply matches the request it answers.
        snac.write(requestId); snac.write(requestId >> 8);
        snac.write(0x04); snac.write(0x01);
        snac.write(body, 0, body.length);
        return snac.toByteArray();
    }

    private static byte[] shortInfo(final String nick, final String first) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The result byte comes first; the failing reply below consists of a different result byte
        // alone.
        body.write(0x0A);
        for (final String text : new String[] {nick, first, "", ""}) {
            // Each field ends in a NUL and is preceded by a two-byte little-endian length that
            // counts the NUL, so Bob gives 4, 0, B, o, b, 0; only the low length byte is set, so
            // each field must stay under 256 bytes.
            final byte[] bytes = (text + "\0").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            body.write(bytes.length);
            body.write(0);
            body.write(bytes, 0, bytes.length);
        }
        return body.toByteArray();
    }

    @Test
    public void nicknameIsRequestedAndRead() throws Exception {
        final NicknameService service = new NicknameService(new SnacProcessor(flaps), 12345L);
        final List<String> events = new ArrayList<String>();
        service.addListener(new UserInfoListener() {
            public void onDetailsRequested(final DetailsService s) {
                events.add("requested");
            }

            public void onDetailsUpdated(final DetailsService s, final Map details, final Object sequence, final boolean isIcq) {
                events.add("details " + details.size());
            }

            public void onStatusUpdate(final DetailsService s, final ServiceStatus status) {
            }

            public void onNicknameCompleted(final NicknameService s, final long uin, final Map details) {
                events.add("completed " + uin);
            }

            public void onNicknameFailed(final NicknameService s, final long uin, final NicknameError error) {
                events.add("failed " + uin + " " + error.getCode());
            }

            public void onNicknameReceived(final NicknameService s, final long uin, final Map details) {
                events.add("nick " + uin + " " + details.get(UserDetailField.NICK_NAME) + " " + details.get(UserDetailField.FIRST_NAME)
                    + " " + details.containsKey(UserDetailField.EMAIL));
            }
        });

        service.requestNickname(987654L);
        assertEquals(1, written.size());
        final byte[] snac = written.get(0);
        // family 0x15, subtype 2, then TLV 1 with the little-endian meta chunk
        assertArrayEquals(new byte[] {0, 0x15, 0, 2}, Arrays.copyOf(snac, 4));
        // Fourteen bytes skip the ten-byte SNAC header and the TLV's type and length.
        final byte[] chunk = Arrays.copyOfRange(snac, 14, snac.length);
        // The little-endian chunk length leaves out its own two bytes; only the low byte is
        // compared, because the chunk is short.
        assertEquals(chunk.length - 2, chunk[0] & 0xff);
        assertArrayEquals(new byte[] {0x39, 0x30, 0, 0, (byte) 0xD0, 0x07}, Arrays.copyOfRange(chunk, 2, 8));
        // The request id sits at chunk bytes 8 and 9, low byte first, and is echoed back in the
        // reply.
        final int requestId = (chunk[8] & 0xff) | ((chunk[9] & 0xff) << 8);
        assertArrayEquals(new byte[] {(byte) 0xBA, 0x04, 0x06, 0x12, 0x0F, 0}, Arrays.copyOfRange(chunk, 10, 16));

        receive(reply(requestId, shortInfo("Bobby", "Bob")));
        // Of the four strings only the two non-empty ones become details, and no e-mail key
        // appears; the received event comes before the completed one.
        assertEquals(Arrays.asList("requested", "details 2", "nick 987654 Bobby Bob false", "completed 987654"), events);

        // a reply with a failing result byte, to a second request
        service.requestNickname(42L);
        final byte[] second = written.get(1);
        // Offset 22 is the 14 header and TLV bytes plus the request id's place at 8 in the chunk.
        final int secondId = (second[22] & 0xff) | ((second[23] & 0xff) << 8);
        receive(reply(secondId, new byte[] {0x32}));
        // The lone result byte 0x32 is reported as error code 50 for number 42.
        assertEquals("failed 42 50", events.get(events.size() - 1));
    }
}
