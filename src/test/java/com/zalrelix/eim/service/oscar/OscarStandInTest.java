package com.zalrelix.eim.service.oscar;

import static org.junit.Assert.assertEquals;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.model.StandInClients;
import com.zalrelix.eim.storage.TempStorageProvider;

import im.StandIn;
import im.oscar.OscarServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/**
 * Two AIM accounts, or two ICQ accounts, log on to the OSCAR stand-in through the program's
 * client: a wrong password is refused, each has the other in its contact list with its presence,
 * a message goes both ways, the other's log-off shows. (iChat is the AIM client with its own
 * settings file.)
 */
public class OscarStandInTest {

    private static void talk(final int service, final String a, final String b) throws Exception {
        final OscarServer server = new OscarServer(0, StandIn.of(new String[0], a + ":secret", b + ":pass"));
        try {
            new StandInClients(service, server.start()).talk(a, "secret", b, "pass");
        } finally {
            server.close();
        }
    }

    @Test(timeout = 60000)
    public void aimAccountsSeeEachOtherAndTalk() throws Exception {
        talk(10, "bob", "alice");
    }

    @Test(timeout = 60000)
    public void icqAccountsSeeEachOtherAndTalk() throws Exception {
        talk(20, "111111", "222222");
    }

    @Test(timeout = 90000)
    public void theIcqListKeepsWhatTheClientEdits() throws Exception {
        try (OscarServer server = new OscarServer(0, StandIn.of(new String[0], "111111:secret", "222222:pass"))) {
            new StandInClients(20, server.start()).editList("111111", "secret", "111111", "222222", "pass", "222222", true);
        }
    }

    /** A contact moved to another group (as the contact list's Move to does) is in that group only, also at the next log-on. */
    @Test(timeout = 60000)
    public void aMovedContactLeavesItsGroup() throws Exception {
        try (OscarServer server = new OscarServer(0, StandIn.of(new String[0], "alice:secret", "bob:pass"))) {
            final StandInClients clients = new StandInClients(10, server.start());
            IClient alice = clients.connect("alice", "secret", new LinkedBlockingQueue<Object>(), new TempStorageProvider());
            StandInClients.waitForStatus(alice, "bob", 0);
            alice.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Work");
            StandInClients.waitForGroups(alice, "Buddies", "Work");
            alice.getManipulatorContact(IContactList.CONTACT_LIST).moveContact("bob", "Buddies", "Work");
            workAlone(alice);
            alice.disconnect();
            alice = clients.connect("alice", "secret", new LinkedBlockingQueue<Object>(), new TempStorageProvider());
            StandInClients.waitForStatus(alice, "bob", 0);
            assertEquals(Collections.singletonList("Work"), workAlone(alice));
            alice.disconnect();
        }
    }

    /** bob's groups in alice's list once they are Work alone, or as they are after 10 s. */
    private static List<String> workAlone(final IClient alice) throws Exception {
        List<String> groups = null;
        for (int i = 0; i < 200 && !Collections.singletonList("Work").equals(groups); i++) {
            Thread.sleep(50);
            groups = Collections.list(alice.getContactList().getAllGroupsForContact("bob"));
        }
        return groups;
    }
}
