/*
 * Checks that a SessionRegistry keeps one BanEntry per id: a later getOrAddSession with a known id
 * returns the existing entry, and removeById drops it.
 */
package qnext.client.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The ban list of an account: banning a contact twice keeps one entry, unbanning removes it.
 */
public class PeerBanListTest {

    @Test
    public void banKeepsOneEntryPerContactAndUnbanRemovesIt() {
        SessionRegistry bans = new SessionRegistry();
        BanEntry first = bans.getOrAddSession("bob", 42, 1000L);
        bans.getOrAddSession("carol", 7);

        // Id 42 with another name gives back the first entry, whose name stays "bob".
        assertSame(first, bans.getOrAddSession("bob again", 42));
        assertEquals(2, bans.getSessionCount());
        assertEquals("bob", bans.findSessionById(42).getName());

        bans.removeById(42);
        assertNull(bans.findSessionById(42));
        assertEquals(1, bans.getSessionCount());
        assertEquals(7, bans.getSession(0).getId());
    }
}
