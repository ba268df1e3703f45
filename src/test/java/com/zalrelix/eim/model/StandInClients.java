package com.zalrelix.eim.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IFileTransferIncoming;
import com.zalrelix.eim.IFileTransferOutgoing;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IManipulatorContact;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.storage.TempStorageProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * What the tests of the IM server stand-ins do with two accounts through the program's client: a
 * wrong password is refused, each account has the other in its contact list with its presence, a
 * message goes both ways, the other's change to Busy (or what its network makes of it) and
 * its log-off show; a file sent from one to the other arrives whole.
 */
public final class StandInClients {

    private final int service;
    private final int port;

    public StandInClients(int service, int port) {
        this.service = service;
        this.port = port;
    }

    private IClient connect(String login, String password, BlockingQueue<Object> events) throws Exception {
        return connect(login, password, events, new TempStorageProvider());
    }

    /** A client of the account as the program makes one, on the storage given (the program has one for all). */
    public IClient connect(String login, String password, BlockingQueue<Object> events, TempStorageProvider storage)
            throws Exception {
        IClient client = EIMFactoryClient.getInstance().createClient(
                new EIMClientIdentAuth("", service, "", login, password, null), null, storage);
        client.addListener(recorder(events));
        assertTrue(client.connect(new PropertiesConnection("127.0.0.1", port, 5000)));
        return client;
    }

    public static IContact waitForStatus(IClient client, String contact, int status) throws InterruptedException {
        IContact found = null;
        for (int i = 0; i < 300; i++) {
            for (IContact c : client.getContactList().getContacts()) {
                if (contact.equalsIgnoreCase(c.getName())) {
                    found = c;
                }
            }
            if (found != null && found.getStatus() == status) {
                return found;
            }
            Thread.sleep(50);
        }
        return found;
    }

    /** Runs the whole exchange between a and b, whose passwords are given; a's wrong password is "nope". */
    public void talk(String a, String aPassword, String b, String bPassword) throws Exception {
        talk(a, aPassword, a, b, bPassword, b);
    }

    /**
     * @param aContact a as b's contact
     * @param bContact b as a's contact
     */
    public void talk(String a, String aPassword, String aContact, String b, String bPassword, String bContact) throws Exception {
        BlockingQueue<Object> refused = new LinkedBlockingQueue<Object>();
        IClient wrong = connect(a, "nope", refused);
        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_PASSWORD, refused.poll(20, TimeUnit.SECONDS));
        assertFalse(wrong.isOnline());

        BlockingQueue<Object> aGot = new LinkedBlockingQueue<Object>();
        BlockingQueue<Object> bGot = new LinkedBlockingQueue<Object>();
        IClient first = connect(a, aPassword, aGot);
        IContact other = waitForStatus(first, bContact, 0);
        assertEquals(1, first.getContactList().getContactCount());
        assertEquals(0, other.getStatus());

        IClient second = connect(b, bPassword, bGot);
        assertEquals(1, waitForStatus(first, bContact, 1).getStatus());
        assertEquals(1, waitForStatus(second, aContact, 1).getStatus());

        assertTrue(first.sendMessage(new EIMMessage(IMessage.IM, a, bContact, "hello " + b, new Date())));
        IMessage toB = (IMessage) messageOf(bGot, IMessage.IM, 20);
        assertEquals(aContact, toB.getSender().toLowerCase());
        assertTrue(toB.getMessage(), toB.getMessage().contains("hello " + b));

        assertTrue(second.sendMessage(new EIMMessage(IMessage.IM, b, aContact, "hi " + a, new Date())));
        IMessage toA = (IMessage) messageOf(aGot, IMessage.IM, 20);
        assertTrue(toA.getMessage(), toA.getMessage().contains("hi " + a));

        assertTrue(second.setStatus(EIMState.BUSY.toMainStatus(), null));
        int busy = waitForStatus(first, bContact, EIMState.BUSY.toMainStatus()).getStatus();
        assertTrue("busy shows as " + busy, busy != 0 && busy != 1);

        second.disconnect();
        assertEquals(0, waitForStatus(first, bContact, 0).getStatus());
        first.disconnect();
    }

    /** a disconnects on purpose and can connect again. */
    public void reconnect(String a, String aPassword) throws Exception {
        BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        IClient client = connect(a, aPassword, events);
        for (int i = 0; i < 300 && !client.isOnline(); i++) {
            Thread.sleep(50);
        }
        assertTrue(client.isOnline());
        client.disconnect();
        assertEquals(IClientListener.ReasonClose.ON_PURPOSE, events.poll(10, TimeUnit.SECONDS));
        assertTrue(client.connect(new PropertiesConnection("127.0.0.1", port, 5000)));
        for (int i = 0; i < 300 && !client.isOnline(); i++) {
            Thread.sleep(50);
        }
        assertTrue(client.isOnline());
        client.disconnect();
    }

    /**
     * a sends b a file of 200 KB as the program does (createFileTransferOutgoing, invite); b accepts
     * it into a folder of its own, where it arrives whole. The folder is returned.
     */
    public File sendFile(String a, String aPassword, String aContact, String b, String bPassword, String bContact) throws Exception {
        return sendFile(a, aPassword, aContact, b, bPassword, bContact, true);
    }

    /**
     * As above; when b declines the offer, a's transfer ends rejected and nothing arrives.
     */
    public File sendFile(String a, String aPassword, String aContact, String b, String bPassword, String bContact,
            final boolean accept) throws Exception {
        File folder = Files.createTempDirectory("standin-ft").toFile();
        byte[] data = new byte[200 * 1024];
        new Random(7).nextBytes(data);
        File file = new File(folder, "sent.bin");
        Files.write(file.toPath(), data);
        File into = new File(folder, "received");
        into.mkdir();

        final BlockingQueue<Object> bGot = new LinkedBlockingQueue<Object>();
        IClient first = connect(a, aPassword, new LinkedBlockingQueue<Object>());
        IClient second = connect(b, bPassword, bGot);
        second.addFileTransferInvitationListener(event -> {
            IFileTransferIncoming incoming = event.getTransfer();
            bGot.add(incoming);
            incoming.addFileSessionListener((session, state) -> bGot.add(state.getState()));
            incoming.setSaveToDirectory(into);
            try {
                if (accept) {
                    incoming.accept();
                } else {
                    incoming.reject("no");
                }
            } catch (Exception e) {
                bGot.add(e);
            }
        });
        assertEquals(1, waitForStatus(first, bContact, 1).getStatus());
        assertEquals(1, waitForStatus(second, aContact, 1).getStatus());

        final BlockingQueue<FileTransferState> aGot = new LinkedBlockingQueue<FileTransferState>();
        IFileTransferOutgoing outgoing = first.createFileTransferOutgoing(bContact, new String[] {file.getPath()});
        outgoing.addFileSessionListener((session, state) -> aGot.add(state.getState()));
        outgoing.invite();
        IFileTransferIncoming offer = (IFileTransferIncoming) bGot.poll(20, TimeUnit.SECONDS);
        assertEquals(aContact, offer.getSender().toLowerCase());
        assertEquals("sent.bin", new File(offer.getFileNames()[0]).getName());
        if (!accept) {
            FileTransferState sent;
            do {
                sent = aGot.poll(20, TimeUnit.SECONDS);
            } while (sent != null && FileTransferState.Rejected != sent);
            assertEquals(FileTransferState.Rejected, sent);
            assertFalse(new File(into, "sent.bin").exists());
            second.disconnect();
            first.disconnect();
            return folder;
        }
        Object state;
        do {
            state = bGot.poll(30, TimeUnit.SECONDS);
        } while (state instanceof FileTransferState && FileTransferState.Finished != state
                && FileTransferState.Failed != state && FileTransferState.Cancelled != state);
        assertEquals(FileTransferState.Finished, state);
        assertArrayEquals(data, Files.readAllBytes(new File(into, "sent.bin").toPath()));
        second.disconnect();
        first.disconnect();
        return folder;
    }

    /**
     * a edits its list as the program does (ExternalClient: removeContact, the deny list, addContactToList
     * with the authorization text, which the network asks with where it does): b removed is gone and b blocked is on the
     * deny list, also at a's next log-on; b unblocked and added again into its group is asked to authorize (where
     * {@code asked}, else never) and grants it; a's next log-on lists b as a contact, not blocked, and doesn't ask a
     * to authorize b.
     */
    public void editList(String a, String aPassword, String aContact, String b, String bPassword, String bContact,
            boolean asked) throws Exception {
        BlockingQueue<Object> bGot = new LinkedBlockingQueue<Object>();
        IClient second = connect(b, bPassword, bGot);
        IClient first = connect(a, aPassword, new LinkedBlockingQueue<Object>());
        String group = waitForStatus(first, bContact, 1).getGroup();
        first.getManipulatorContact(IContactList.CONTACT_LIST).removeContact(bContact, group);
        assertNull(waitForContact(first, false, bContact, false));
        first.getManipulatorContact(IContactList.DENY_LIST).addContactToList(bContact, null, null);
        assertNotNull(waitForContact(first, true, bContact, true));
        first.disconnect();
        first = connect(a, aPassword, new LinkedBlockingQueue<Object>());
        assertNotNull(waitForContact(first, true, bContact, true));
        assertNull(waitForContact(first, false, bContact, false));

        first.getManipulatorContact(IContactList.DENY_LIST).removeContact(bContact, null);
        assertNull(waitForContact(first, true, bContact, false));
        first.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList(bContact, null, group, "let me in");
        if (asked) {
            Object request = messageOf(bGot, IMessage.AUTH_REQUEST, 20);
            assertNotNull("no authorization request", request);
            assertEquals(aContact, ((IMessage) request).getSender().toLowerCase());
            if (second.getCaps().isSupported(IEIMCaps.Cap.Auth)) { // elsewhere granting allows a, as b does already
                second.sendMessage(new EIMMessage(IMessage.AUTH_ACCEPT, b, aContact, "", new Date()));
            }
        }
        IContact added = waitForContact(first, false, bContact, true);
        for (int i = 0; i < 100 && !group.equals(added.getGroup()); i++) {
            added = waitForContact(first, false, bContact, true);
        }
        assertEquals(group, added.getGroup());
        first.disconnect();
        BlockingQueue<Object> aGot = new LinkedBlockingQueue<Object>();
        first = connect(a, aPassword, aGot);
        assertNotNull(waitForContact(first, false, bContact, true));
        assertNull(waitForContact(first, true, bContact, false));
        for (Object got : bGot) {
            assertFalse("asked", !asked && got instanceof IMessage && IMessage.AUTH_REQUEST == ((IMessage) got).getType());
        }
        for (Object got : aGot) { // b's request was answered by the block: a isn't asked again
            assertFalse("a asked", got instanceof IMessage && IMessage.AUTH_REQUEST == ((IMessage) got).getType());
        }
        first.disconnect();
        second.disconnect();
    }

    /** The next message of the type among the events, or null after the seconds given of none. */
    public static Object messageOf(BlockingQueue<Object> events, int type, int seconds) throws InterruptedException {
        Object message;
        do {
            message = events.poll(seconds, TimeUnit.SECONDS);
        } while (message != null && !(message instanceof IMessage && type == ((IMessage) message).getType()));
        return message;
    }

    /** b, on line, refuses each authorization request that a's add (called the given times) makes: b is asked each time. */
    public void refuseAdds(String b, String bPassword, String aContact, int times, Callable<?> add) throws Exception {
        BlockingQueue<Object> bGot = new LinkedBlockingQueue<Object>();
        IClient second = connect(b, bPassword, bGot);
        assertEquals(1, waitForStatus(second, aContact, 1).getStatus());
        for (int i = 0; i < times; i++) {
            add.call();
            assertNotNull("not asked at add " + i, messageOf(bGot, IMessage.AUTH_REQUEST, 20));
            second.sendMessage(new EIMMessage(IMessage.AUTH_DECLINE, b, aContact, "no", new Date()));
        }
        second.disconnect();
    }

    /** a removes b and adds it again, asking; b refuses, which drops b from a's list, so a's next add asks b again. */
    public void addRefused(String a, String aPassword, String aContact, String b, String bPassword, String bContact) throws Exception {
        IClient first = connect(a, aPassword, new LinkedBlockingQueue<Object>());
        String group = waitForStatus(first, bContact, 0).getGroup();
        first.getManipulatorContact(IContactList.CONTACT_LIST).removeContact(bContact, group);
        refuseAdds(b, bPassword, aContact, 2, () -> {
            assertNull(waitForContact(first, false, bContact, false));
            if (!Collections.list(first.getContactList().getGroups()).contains(group)) { // as the program adds, the emptied group first
                first.getManipulatorContact(IContactList.CONTACT_LIST).addGroup(group);
            }
            return first.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList(bContact, null, group, "let me in");
        });
        assertNull(waitForContact(first, false, bContact, false));
        first.disconnect();
    }

    /**
     * a makes a group and adds b (removed) into it, by the address typed, once the network reports it, as the
     * program does for an add with no group; a's next log-on lists b in that group.
     */
    public void addToNewGroup(String a, String aPassword, String bContact, String bTyped) throws Exception {
        IClient first = connect(a, aPassword, new LinkedBlockingQueue<Object>());
        first.getManipulatorContact(IContactList.CONTACT_LIST).removeContact(bContact, waitForStatus(first, bContact, 0).getGroup());
        assertNull(waitForContact(first, false, bContact, false));
        first.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("New group");
        for (int i = 0; i < 200 && !Collections.list(first.getContactList().getGroups()).contains("New group"); i++) {
            Thread.sleep(50);
        }
        first.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList(bTyped, null, "New group", null);
        assertNotNull(waitForContact(first, false, bContact, true));
        first.disconnect();
        first = connect(a, aPassword, new LinkedBlockingQueue<Object>());
        assertEquals("New group", waitForContact(first, false, bContact, true).getGroup());
        first.disconnect();
    }

    /**
     * a makes two groups, deletes the first, renames the second and b's group, each taking once the network answers it;
     * a's next log-on lists the groups as left (with those the network also lists, given), b in its group's new name.
     */
    public void renameAndDeleteGroups(String a, String aPassword, String bContact, String... alsoListed) throws Exception {
        IClient first = connect(a, aPassword, new LinkedBlockingQueue<Object>());
        IManipulatorContact list = first.getManipulatorContact(IContactList.CONTACT_LIST);
        String group = waitForStatus(first, bContact, 0).getGroup();
        list.addGroup("Old");
        list.addGroup("Work");
        waitForGroups(first, with(alsoListed, group, "Old", "Work"));
        list.removeGroup("Old");
        list.renameGroup("Work", "Job");
        list.renameGroup(group, "Pals");
        String[] left = with(alsoListed, "Pals", "Job");
        assertEquals(new HashSet<String>(Arrays.asList(left)), waitForGroups(first, left));
        first.disconnect();
        first = connect(a, aPassword, new LinkedBlockingQueue<Object>());
        assertEquals("Pals", waitForContact(first, false, bContact, true).getGroup());
        assertEquals(new HashSet<String>(Arrays.asList(left)), waitForGroups(first, left));
        first.disconnect();
    }

    private static String[] with(String[] more, String... groups) {
        return Stream.concat(Arrays.stream(groups), Arrays.stream(more)).toArray(String[]::new);
    }

    /** The client's groups once they are these, or as they are after 10 s. */
    public static Set<String> waitForGroups(IClient client, String... groups) throws InterruptedException {
        Set<String> found = null;
        for (int i = 0; i < 200 && !new HashSet<String>(Arrays.asList(groups)).equals(found); i++) {
            Thread.sleep(50);
            found = new HashSet<String>(Collections.list(client.getContactList().getGroups()));
        }
        return found;
    }

    /** a blocks b while both are on line: b sees a off line at once. */
    public void blockHides(String a, String aPassword, String aContact, String b, String bPassword, String bContact) throws Exception {
        IClient second = connect(b, bPassword, new LinkedBlockingQueue<Object>());
        IClient first = connect(a, aPassword, new LinkedBlockingQueue<Object>());
        assertEquals(1, waitForStatus(first, bContact, 1).getStatus());
        assertEquals(1, waitForStatus(second, aContact, 1).getStatus());
        first.getManipulatorContact(IContactList.DENY_LIST).addContactToList(bContact, null, null);
        assertEquals(0, waitForStatus(second, aContact, 0).getStatus());
        first.disconnect();
        second.disconnect();
    }

    /** The contact once it is in the contact (or deny) list, or null once it is gone, within 10 s. */
    private static IContact waitForContact(IClient client, boolean deny, String contact, boolean in) throws InterruptedException {
        IContact found = null;
        for (int i = 0; i < 200 && (i == 0 || (found != null) != in); i++) {
            Thread.sleep(50);
            found = null;
            for (IContact c : (deny ? client.getDenyList() : client.getContactList()).getContacts()) {
                if (contact.equalsIgnoreCase(c.getName())) {
                    found = c;
                }
            }
        }
        return found;
    }

    private static IClientListener recorder(final BlockingQueue<Object> into) {
        return new IClientListener() {
            public void connectionLost(IClient c, ReasonClose reason) {
                into.add(reason);
            }

            public void incomingContact(IClient c, IContact contact) {
            }

            public void incomingGroupNotification(IClient c, int nType, IGroup group) {
            }

            public void removedContact(IClient c, IContact contact) {
            }

            public void incomingOwnerNotification(IClient c, int nType) {
            }

            public void incomingMessage(IClient c, IMessage msg) {
                into.add(msg);
            }

            public void adminMessage(IClient c, IMessage msg) {
            }
        };
    }
}
