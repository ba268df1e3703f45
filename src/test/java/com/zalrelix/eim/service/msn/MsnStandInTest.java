package com.zalrelix.eim.service.msn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.StandInClients;
import com.zalrelix.eim.storage.TempStorageProvider;

import im.StandIn;
import im.msn.MsnServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

    /**
     * A new account, whose lists hold no contact: SYN announces none and one group, and the list becomes ready once
     * that group has come; the group shows and an add is taken (no "not initialized yet") and sent.
     * A group it adds shows once the server has made it (ADG).
     */
    @Test(timeout = 60000)
    public void theListOfAnAccountWithNoContactBecomesReady() throws Exception {
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "solo@example.com:solopass"))) {
            IClient solo = new StandInClients(30, server.start()).connect("solo@example.com", "solopass",
                    new LinkedBlockingQueue<Object>(), new TempStorageProvider());
            for (int i = 0; i < 200 && solo.getContactList().getGroupCount() == 0; i++) {
                Thread.sleep(50);
            }
            assertTrue(Collections.list(solo.getContactList().getGroups()).contains("Friends"));
            assertTrue(solo.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("bob@example.com", null, "Friends", null));
            solo.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Work"); // the server answers with its id
            String[] groups = {ContactManager.getInstance().getDefaultUidGroup().getName(), "Friends", "Work"};
            assertEquals(new HashSet<String>(Arrays.asList(groups)), StandInClients.waitForGroups(solo, groups));
            solo.disconnect();
        }
    }

    @Test(timeout = 60000)
    public void aGroupRenamedOrDeletedIsKept() throws Exception {
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(30, server.start()).renameAndDeleteGroups("ann@example.com", "annpass", "bob@example.com",
                    ContactManager.getInstance().getDefaultUidGroup().getName());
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
            StandInClients clients = new StandInClients(30, server.start());
            IClient ann = clients.connect("ann@example.com", "annpass", new LinkedBlockingQueue<Object>(), new TempStorageProvider());
            IClient bob = clients.connect("bob@example.com", "bobpass", new LinkedBlockingQueue<Object>(), new TempStorageProvider());
            assertEquals(1, StandInClients.waitForStatus(bob, "ann@example.com", 1).getStatus());
            assertEquals(1, StandInClients.waitForStatus(ann, "bob@example.com", 1).getStatus()); // ann's list is ready
            ann.getManipulatorContact(IContactList.DENY_LIST).addContactToList("bob@example.com", null, null);
            assertEquals(0, StandInClients.waitForStatus(bob, "ann@example.com", 0).getStatus());
            ann.setStatus(EIMState.BUSY.toMainStatus(), null); // the blocker's status change
            bob.setStatus(EIMState.BUSY.toMainStatus(), null); // and the blocked one's, whose CHG the stand-in answers with ILN
            bob.disconnect();
            bob = clients.connect("bob@example.com", "bobpass", new LinkedBlockingQueue<Object>(), new TempStorageProvider());
            Thread.sleep(3000); // its next log-on: after 3 s ann is still off line
            assertEquals(0, StandInClients.waitForStatus(bob, "ann@example.com", 0).getStatus());
            bob.disconnect();
            ann.disconnect();
        }
    }

    /**
     * As the program connects an account: each connection a new client, all on the one storage of the process.
     * Blocked bob is unblocked by the account's third client, whose log-on finds the rows the second left (where
     * cy, who asks to be added again, is in no list but counts in the list the log-on announces).
     */
    @Test(timeout = 90000)
    public void aLaterClientOfTheAccountUnblocks() throws Exception {
        TempStorageProvider storage = new TempStorageProvider();
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass",
                "cy@example.com:cypass"))) {
            StandInClients clients = new StandInClients(30, server.start());
            IClient ann = clients.connect("ann@example.com", "annpass", new LinkedBlockingQueue<Object>(), storage);
            for (int i = 0; i < 100 && ann.getPermitList().getContactCount() < 2; i++) {
                Thread.sleep(50);
            }
            StandInClients.waitForStatus(ann, "cy@example.com", 0); // listed in Friends too
            ann.getManipulatorContact(IContactList.CONTACT_LIST).removeContact("cy@example.com", "Friends");
            ann.getManipulatorContact(IContactList.PERMIT_LIST).removeContact("cy@example.com", null);
            ann.getManipulatorContact(IContactList.DENY_LIST).addContactToList("bob@example.com", null, null);
            for (int client = 1; client <= 3; client++) {
                for (int i = 0; i < 100 && (ann.getDenyList().getContactCount() != 1 || ann.getPermitList().getContactCount() != 0); i++) {
                    Thread.sleep(50);
                }
                if (client < 3) {
                    ann.disconnect();
                    for (int i = 0; i < 100 && ann.getStatus() != 0; i++) {
                        Thread.sleep(50);
                    }
                    ann = clients.connect("ann@example.com", "annpass", new LinkedBlockingQueue<Object>(), storage);
                }
            }
            assertEquals(1, ann.getDenyList().getContactCount());
            assertEquals("bob@example.com", ann.getDenyList().getContacts()[0].getName());
            assertTrue(ann.getManipulatorContact(IContactList.DENY_LIST).removeContact("bob@example.com", null));
            for (int i = 0; i < 100 && ann.getDenyList().getContactCount() > 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(0, ann.getDenyList().getContactCount());
            ann.disconnect();
        }
    }

    /**
     * A client of the account that connects again: with its list unchanged on the server (SYN finds the version it
     * holds) it keeps its contacts; with bob removed meanwhile by another client of the account, bob is gone.
     */
    @Test(timeout = 90000)
    public void aClientConnectingAgainListsTheContactsTheServerHolds() throws Exception {
        try (MsnServer server = new MsnServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            int port = server.start();
            StandInClients clients = new StandInClients(30, port);
            BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
            IClient ann = clients.connect("ann@example.com", "annpass", events, new TempStorageProvider());
            String group = StandInClients.waitForStatus(ann, "bob@example.com", 0).getGroup();
            ann.disconnect();
            assertEquals(IClientListener.ReasonClose.ON_PURPOSE, events.poll(10, TimeUnit.SECONDS));
            String[] groups = {ContactManager.getInstance().getDefaultUidGroup().getName(), "Friends"};
            assertTrue(ann.connect(new PropertiesConnection("127.0.0.1", port, 5000)));
            assertEquals(new HashSet<String>(Arrays.asList(groups)), StandInClients.waitForGroups(ann, groups));
            assertNotNull(StandInClients.waitForStatus(ann, "bob@example.com", 0));
            ann.disconnect();
            assertEquals(IClientListener.ReasonClose.ON_PURPOSE, events.poll(10, TimeUnit.SECONDS));

            IClient other = clients.connect("ann@example.com", "annpass", new LinkedBlockingQueue<Object>(), new TempStorageProvider());
            StandInClients.waitForStatus(other, "bob@example.com", 0);
            other.getManipulatorContact(IContactList.CONTACT_LIST).removeContact("bob@example.com", group);
            Thread.sleep(1000); // the server has it
            other.disconnect();
            assertTrue(ann.connect(new PropertiesConnection("127.0.0.1", port, 5000)));
            StandInClients.waitForGroups(ann, groups);
            assertEquals(0, ann.getContactList().getContacts().length);
            ann.disconnect();
        }
    }
}
