/*
 * Builds a session that is never connected, starts its external services and registers a
 * mail-check listener. It then connects the family 0x18 service to a fake FLAP processor. The test
 * checks the two SNACs the service sends on connecting, feeds it mail updates, and shows that the
 * listener hears them until it is removed.
 */
package com.zalrelix.eim.service.oscar.data.oscar;

import static org.junit.Assert.assertEquals;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.service.oscar.OscarFakeFlaps;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck.MailCheckArbiter;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck.MailCheckListener;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck.MailUpdate;
import com.zalrelix.eim.service.oscar.protocol.snac.login.ClientVersion;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * The mail check (family 0x18) of a session: the service connects after the connection went
 * online, and the listeners registered at that time still hear its notices.
 */
public class OscarMailCheckTest {

    /**
     * The mail-update body is 26 zero bytes, then four 16-bit big-endian words with values set
     * only in their low bytes; the last word carries the unread count, so counts above 255 do not
     * fit.
     */
    private static byte[] update(final int unread) {
        final byte[] data = new byte[26 + 2 + 6];
        data[27] = 1;
        data[29] = (byte) 0x80;
        data[31] = 2;
        data[33] = (byte) unread;
        return data;
    }

    @Test
    public void listenerAddedBeforeTheServiceConnectsHearsTheUnreadCount() throws Exception {
        final OscarSession session = new OscarSession(new LoginProperties(new ScreenName("Some Body"), "pw",
                new PropertiesConnection("127.0.0.1", 1, 5000), 5000L), ClientVersion.create("", ClientVersion.AIM), Locale.US, false, null);
        final OscarSession.ExternalServices services = session.getExternalServices();
        final List<String> heard = new ArrayList<String>();
        final MailCheckListener listener = new MailCheckListener() {
            public void mailUpdated(final MailCheckArbiter arbiter, final MailUpdate update) {
                heard.add("unread " + update.getCount());
            }
        };
        // The listener is added after start but before the service connects, so it has to be
        // carried over when the service connects.
        services.start();
        services.addListener(listener);

        final OscarFakeFlaps fake = new OscarFakeFlaps();
        services.serviceConnected(0x18, new SnacProcessor(fake.flaps));
        // started: the service asks for the mail status and turns the notices on
        assertEquals(2, fake.written.size());
        // Byte 1 is the family's low byte and byte 3 the subtype's: the first SNAC is subtype 6 of
        // family 0x18.
        assertEquals(Arrays.asList(0x18, 0x06), Arrays.asList((int) fake.written.get(0)[1], (int) fake.written.get(0)[3]));
        assertEquals(0x16, fake.written.get(1)[3]);

        // A subtype 7 notice with 3 unread reaches the listener once.
        fake.receive(0x18, 0x07, 0, update(3));
        assertEquals(Arrays.asList("unread 3"), heard);

        services.removeListener(listener);
        fake.receive(0x18, 0x07, 0, update(4));
        // After removeListener the notice with 4 unread is no longer heard.
        assertEquals(Arrays.asList("unread 3"), heard);
    }
}
