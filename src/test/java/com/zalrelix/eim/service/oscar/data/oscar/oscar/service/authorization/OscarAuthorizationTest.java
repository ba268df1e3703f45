/*
 * Checks AuthorizationManager on SNAC family 0x13 through a fake FLAP layer. Outgoing requests and
 * replies are compared byte for byte in fake.written, and incoming SNACs fed in through receive
 * must reach the listener as event strings, in arrival order.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.authorization;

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
import com.zalrelix.eim.service.oscar.AuthorizationListener;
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
 * ICQ authorization requests and replies, sent and received.
 */
public class OscarAuthorizationTest {

    private final OscarFakeFlaps fake = new OscarFakeFlaps();
    /**
     * Holds one entry per packet sent, each starting with the 10-byte SNAC header, so the payload
     * starts at offset 10.
     */
    private final List<byte[]> written = fake.written;
    private final FlapProcessor flaps = fake.flaps;

    /**
     * Every incoming SNAC here belongs to family 0x13 and carries request id 0.
     */
    private void receive(final int subtype, final byte[] data) throws IOException {
        fake.receive(0x13, subtype, 0, data);
    }

    @Test
    public void requestsAndRepliesGoBothWays() throws Exception {
        final AuthorizationManager manager = new AuthorizationManager(new SnacProcessor(flaps));
        final List<String> events = new ArrayList<String>();
        manager.addListener(new AuthorizationListener() {
            public void requestReceived(final ScreenName buddy, final String reason) {
                events.add("request " + buddy + " " + reason);
            }

            public void accepted(final ScreenName buddy, final String reason) {
                events.add("accepted " + buddy + " " + reason);
            }

            public void denied(final ScreenName buddy, final String reason) {
                events.add("denied " + buddy + " " + reason);
            }

            public void futureAuthorizationGranted(final ScreenName buddy, final String reason) {
                events.add("future " + buddy);
            }

            public void youWereAdded(final ScreenName buddy) {
                events.add("added " + buddy);
            }
        });

        manager.requestAuthorization(new ScreenName("12345"), "hi");
        // A request is 0x13/0x18. Its payload is the length-prefixed UIN, a 2-byte reason length
        // with the reason text, and then two zero bytes.
        assertArrayEquals(new byte[] {0, 0x13, 0, 0x18}, Arrays.copyOf(written.get(0), 4));
        assertArrayEquals(new byte[] {5, '1', '2', '3', '4', '5', 0, 2, 'h', 'i', 0, 0}, Arrays.copyOfRange(written.get(0), 10, 22));
        // A refusal with a null reason encodes as name, flag 0 and an empty reason of length 0.
        manager.replyAuthorization(new ScreenName("777"), false, null);
        assertArrayEquals(new byte[] {3, '7', '7', '7', 0, 0, 0}, Arrays.copyOfRange(written.get(1), 10, 17));

        // An incoming 0x19 from 777 with reason "plz" becomes a request event.
        receive(0x19, new byte[] {3, '7', '7', '7', 0, 3, 'p', 'l', 'z', 0, 0});
        // On 0x1B, flag 1 with "ok" is reported as accepted. Flag 0 with an empty reason is
        // reported as denied, with a null reason.
        receive(0x1B, new byte[] {5, '1', '2', '3', '4', '5', 1, 0, 2, 'o', 'k'});
        receive(0x1B, new byte[] {3, '8', '8', '8', 0, 0, 0});
        // 0x1C carries only the screen name and is reported as youWereAdded.
        receive(0x1C, new byte[] {3, '9', '9', '9'});
        assertEquals(Arrays.asList("request 777 plz", "accepted 12345 ok", "denied 888 null", "added 999"), events);
    }
}
