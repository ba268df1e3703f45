/*
 * Checks ProfileService's own status and status text, and StatusMessageService's away messages, on
 * the wire through a fake FLAP layer. Outgoing SNACs are read back from fake.written. Replies are
 * matched to their requests by request id, which is taken from bytes 6 to 9 of the sent packet.
 * Listener callbacks are recorded as strings in order.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status;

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
import com.zalrelix.eim.service.oscar.StatusMessageListener;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.ErrorInfo;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Own status and away message on the wire, and the away messages and status strings of buddies.
 */
public class OscarStatusMessageTest {

    private final OscarFakeFlaps fake = new OscarFakeFlaps();
    private final List<byte[]> written = fake.written;
    private final FlapProcessor flaps = fake.flaps;

    private void receive(final int family, final int subtype, final long reqid, final byte[] data) throws IOException {
        fake.receive(family, subtype, reqid, data);
    }

    /**
     * Rebuilds the 4-byte big-endian request id that follows family, subtype and flags in the SNAC
     * header.
     */
    private static long reqid(final byte[] snac) {
        return ((snac[6] & 0xffL) << 24) | ((snac[7] & 0xffL) << 16) | ((snac[8] & 0xffL) << 8) | (snac[9] & 0xffL);
    }

    @Test
    public void ownStatusIsSentWithVisibilityAndText() {
        final ProfileService profile = new ProfileService(new SnacProcessor(flaps));
        profile.setStatusFlags(0x10L);
        profile.setVisible(false);
        // SET_STATUS, TLV 6 holding busy and invisible
        assertArrayEquals(new byte[] {0, 1, 0, 0x1E}, Arrays.copyOf(written.get(1), 4));
        // TLV 6 holds 0x0110, the busy flag 0x10 combined with 0x100 for invisible.
        assertArrayEquals(new byte[] {0, 6, 0, 4, 0, 0, 1, 0x10}, Arrays.copyOfRange(written.get(1), 10, 18));
        profile.setVisible(true);
        // Once visible again, getStatus reports 0x10 with no invisible bit.
        assertEquals(0x10L, profile.getStatus());

        // the status string sent reads back from a buddy's user info
        profile.setStatusText("at lunch");
        final byte[] status = written.get(written.size() - 1);
        final ByteArrayOutputStream info = new ByteArrayOutputStream();
        // Builds a buddy user info block by hand: name "bob", warning 0, TLV count 1. It then
        // appends the TLVs of the status SNAC, so UserInfoBlock.read parses exactly what the
        // client sent.
        info.write(new byte[] {3, 'b', 'o', 'b', 0, 0, 0, 1}, 0, 8);
        info.write(status, 10, status.length - 10);
        assertEquals("at lunch", UserInfoBlock.read(ByteBlock.wrap(info.toByteArray()), 0).getStatusText());
    }

    @Test
    public void awayMessagesAndStatusStringsReachListeners() throws Exception {
        final StatusMessageService service = new StatusMessageService(new SnacProcessor(flaps));
        final List<String> events = new ArrayList<String>();
        service.addListener(new StatusMessageListener() {
            public void statusMessageReceived(final StatusMessageService s, final ScreenName buddy, final String statusMessage) {
                events.add("status " + buddy + " " + statusMessage);
            }

            public void awayMessageReceived(final StatusMessageService s, final ScreenName buddy, final String awayMessage) {
                events.add("away " + buddy + " " + awayMessage);
            }

            public void errorReceived(final StatusMessageService s, final ScreenName buddy, final ErrorInfo error) {
                events.add("error " + buddy + " " + error.getErrorCode());
            }
        });

        // an empty away message takes ours away: only an empty TLV 4 is sent
        service.setAwayMessage(null);
        // 14 bytes are the 10-byte SNAC header plus the 4-byte empty TLV 4.
        assertArrayEquals(new byte[] {0, 4, 0, 0}, Arrays.copyOfRange(written.get(0), 10, 14));
        assertEquals(14, written.get(0).length);

        service.requestAwayMessage(new ScreenName("Bob"));
        final byte[] request = written.get(1);
        // After the header the request holds the 4-byte value 2 and then the length-prefixed name.
        assertArrayEquals(new byte[] {0, 0, 0, 2, 3, 'B', 'o', 'b'}, Arrays.copyOfRange(request, 10, request.length));
        // The 2/6 reply carries user info for Bob with one TLV counted (TLV 1), followed by TLV 3
        // "x" and TLV 4 "out!!". Only TLV 4 reaches the listener as the away message.
        receive(2, 6, reqid(request), new byte[] {3, 'B', 'o', 'b', 0, 0, 0, 1, 0, 1, 0, 2, 0, 0x10,
            0, 3, 0, 1, 'x', 0, 4, 0, 5, 'o', 'u', 't', '!', '!'});
        service.requestAwayMessage(new ScreenName("Gone"));
        // A 2/1 error with code 4, matched by request id, is reported against Gone.
        receive(2, 1, reqid(written.get(2)), new byte[] {0, 4});

        // a buddy's presence with a status string
        receive(3, 0x0B, 0, new byte[] {3, 'a', 'n', 'n', 0, 0, 0, 1, 0, 0x1D, 0, 9, 0, 2, 4, 5, 0, 3, 'h', 'e', 'y'});
        // The events are expected in arrival order: away, error, status.
        assertEquals(Arrays.asList("away Bob out!!", "error Gone 4", "status ann hey"), events);
    }
}
