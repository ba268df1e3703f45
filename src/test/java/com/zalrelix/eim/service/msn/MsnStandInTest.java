package com.zalrelix.eim.service.msn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMFactoryClient;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.StandInClients;
import com.zalrelix.eim.storage.TempStorageProvider;

import im.StandIn;
import im.msn.MsnServer;

import org.junit.Test;

/**
 * Two MSN accounts sign in to the server stand-in through the program's client: a wrong password
 * is refused, each has the other in its contact list with its presence, a message goes both ways.
 */
public class MsnStandInTest {

    @Test(timeout = 60000)
    public void twoAccountsSeeEachOtherAndTalk() throws Exception {
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(30, server.start()).talk("ann@example.com", "annpass", "bob@example.com", "bobpass");
        }
    }

    @Test(timeout = 60000)
    public void aDeclinedFileIsRejectedAtTheSender() throws Exception {
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(30, server.start()).sendFile("ann@example.com", "annpass", "ann@example.com", "bob@example.com",
                    "bobpass", "bob@example.com", false);
        }
    }

    @Test(timeout = 90000)
    public void aFileSentArrivesWhole() throws Exception {
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(30, server.start()).sendFile("ann@example.com", "annpass", "ann@example.com", "bob@example.com",
                    "bobpass", "bob@example.com");
        }
    }

    @Test(timeout = 90000)
    public void theListKeepsWhatTheClientEdits() throws Exception {
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(30, server.start()).editList("ann@example.com", "annpass", "ann@example.com", "bob@example.com",
                    "bobpass", "bob@example.com", false); // b allows a already: not asked again
        }
    }

    @Test(timeout = 60000)
    public void aBlockedContactKeepsSeeingTheBlockerOffLine() throws Exception {
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            int port = server.start();
            IClient ann = connect(port, "ann@example.com", "annpass");
            IClient bob = connect(port, "bob@example.com", "bobpass");
            assertEquals(1, statusOf(bob, "ann@example.com", 1));
            ann.getManipulatorContact(IContactList.DENY_LIST).addContactToList("bob@example.com", null, null);
            assertEquals(0, statusOf(bob, "ann@example.com", 0));
            ann.setStatus(EIMState.BUSY.toMainStatus(), null); // the blocker's status change
            bob.setStatus(EIMState.BUSY.toMainStatus(), null); // and the blocked one's, whose CHG the stand-in answers with ILN
            bob.disconnect();
            bob = connect(port, "bob@example.com", "bobpass"); // and its next log-on
            assertEquals(0, statusOf(bob, "ann@example.com", -1)); // within 3 s ann never shows on line
            bob.disconnect();
            ann.disconnect();
        }
    }

    private static IClient connect(int port, String login, String password) throws Exception {
        IClient client = EIMFactoryClient.getInstance().createClient(
                new EIMClientIdentAuth("", 30, "", login, password, null), null, new TempStorageProvider());
        assertTrue(client.connect(new PropertiesConnection("127.0.0.1", port, 5000)));
        return client;
    }

    /** The contact's status once it is the one wanted (-1: none) or after 3 s; 0 while it is not listed. */
    private static int statusOf(IClient client, String contact, int wanted) throws InterruptedException {
        int status = 0;
        for (int i = 0; i < 60 && status != wanted; i++) {
            Thread.sleep(50);
            for (IContact c : client.getContactList().getContacts()) {
                if (contact.equalsIgnoreCase(c.getName())) {
                    status = c.getStatus();
                }
            }
            if (status != 0 && wanted == -1) {
                return status;
            }
        }
        return status;
    }
}
