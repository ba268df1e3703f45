/*
 * Starts a local prosody XMPP server for the whole class and drives the program's clients against
 * it over loopback. startProsody writes a server config, a shared-roster group file and two
 * accounts. It then launches the server, waits for its port, and points the client factory at a
 * folder holding gtalk.properties; stopProsody clears that folder setting and stops the server.
 * Each test makes clients through EIMFactoryClient, polls for presence or list changes instead of
 * blocking on events, and ends with disconnect, which waits for OFFLINE so the next test can log
 * the same account on. The server, its port and the temp folder are shared through static fields
 * set once in startProsody.
 */
package com.zalrelix.eim.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.FileTransferInvitationEvent;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IFileTransferIncoming;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.chat.extension.DataForm;
import com.zalrelix.eim.service.xmpp.chat.extension.FormField;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.InBandBytestream;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.StreamInitiation;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.util.EIMManagerDate;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Google Talk client logs on to a real XMPP server (Debian's prosody, started here on 127.0.0.1;
 * skipped where prosody is not installed) through the server of lib/gtalk.properties, as the
 * program connects it, and talks with a Jabber client: the roster, messages both ways, a file
 * offered and received whole into the folder chosen.
 */
public class GtalkProsodyLogonTest {

    /**
     * Temp folder holding the server config, its data and logs, the settings file and every file
     * the tests send or receive.
     */
    private static File dir;
    /**
     * Stays null when setup is skipped or stops before launch, which stopProsody checks.
     */
    private static Process prosody;
    private static int port;
    /** prosody-modules' XEP-0016 privacy lists */
    private static final File PRIVACY_LISTS = new File("/usr/lib/prosody/modules/mod_privacy_lists");

    @BeforeClass
    public static void startProsody() throws Exception {
        // An assumption failure makes JUnit skip the class instead of failing it where the server
        // binary is absent.
        Assume.assumeTrue("prosody is not installed", new File("/usr/bin/prosody").canExecute());
        dir = Files.createTempDirectory("prosody").toFile();
        // Binding to port 0 lets the system pick a free loopback port; the socket is closed at
        // once so prosody can bind that number.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        final File config = new File(dir, "prosody.cfg.lua");
        // TLS, server-to-server and HTTP listeners are off and plain authentication is allowed, so
        // clients log on unencrypted over loopback; privacy_lists is enabled only if the module
        // directory exists, the same check the blocking test assumes on.
        Files.write(config.toPath(), ("prosody_user = \"root\"\ndata_path = \"" + dir + "\"\ninterfaces = { \"127.0.0.1\" }\n"
            + "c2s_ports = { " + port + " }\nc2s_direct_tls_ports = {}\ns2s_ports = {}\nhttp_ports = {}\nhttps_ports = {}\n"
            + "modules_enabled = { \"roster\", \"groups\", \"saslauth\", \"disco\", \"presence\", \"message\", \"iq\""
            + (PRIVACY_LISTS.isDirectory() ? ", \"privacy_lists\" }\n" : " }\n")
            + "modules_disabled = { \"s2s\", \"tls\", \"posix\" }\nc2s_require_encryption = false\nallow_unencrypted_plain_auth = true\n"
            + "authentication = \"internal_plain\"\ndaemonize = false\nlog = { error = \"" + dir + "/prosody.log\" }\n"
            + "groups_file = \"" + dir + "/groups.txt\"\nVirtualHost \"127.0.0.1\"\n").getBytes(StandardCharsets.UTF_8));
        // Shared roster group: each account sees the other in Friends with no subscription
        // exchange, which the waits for a non-empty contact list and the group lookup rely on.
        Files.write(new File(dir, "groups.txt").toPath(), "[Friends]\nalice@127.0.0.1=Alice\nbob@127.0.0.1=Bob\n".getBytes(StandardCharsets.UTF_8));
        for (final String user : new String[] {"alice", "bob"}) {
            // Accounts are registered before the server starts, each with the password user name
            // plus "pw"; a non-zero exit of prosodyctl fails setup.
            assertEquals(0, new ProcessBuilder("prosodyctl", "--config", config.getPath(), "register", user, "127.0.0.1", user + "pw")
                .redirectErrorStream(true).redirectOutput(new File(dir, "prosodyctl.log")).start().waitFor());
        }
        prosody = new ProcessBuilder("prosody", "--config", config.getPath()).redirectErrorStream(true)
            .redirectOutput(new File(dir, "prosody.out")).start();
        // Tries to connect for up to 100 × 100 ms = 10 s; if the port never opens the loop just
        // ends and the tests fail later at connect.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (final java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        // Written before the factory is pointed at dir, so the file is in place when a client
        // reads its default connection properties.
        Files.write(new File(dir, "gtalk.properties").toPath(), ("EIMXmppHostMain=127.0.0.1\nEIMXmppPortMain=" + port + "\n").getBytes(StandardCharsets.UTF_8));
        EIMFactoryClient.getInstance().setFolderProperties(dir);
    }

    @AfterClass
    public static void stopProsody() {
        // Runs even when setup was skipped, so the factory's settings folder is always reset.
        EIMFactoryClient.getInstance().setFolderProperties(null);
        if (prosody != null) {
            prosody.destroy();
        }
    }

    @Test
    public void googleTalkLogsOnThroughItsSettingsAndTalksWithJabber() throws Exception {
        final EIMFactoryClient factory = EIMFactoryClient.getInstance();
        final BlockingQueue<Object> toAlice = new LinkedBlockingQueue<Object>();
        // This client connects with the defaults read from gtalk.properties; the second one below
        // is given host and port directly.
        final IClient alice = factory.createClient(new EIMClientIdentAuth(null, 51, null, "alice", "alicepw", null), null, null);
        alice.addListener(EimFactoryClientLogonTest.recorder(toAlice));
        final BlockingQueue<Object> toBob = new LinkedBlockingQueue<Object>();
        final IClient bob = factory.createClient(new EIMClientIdentAuth(null, 50, null, "bob", "bobpw", null), null, null);
        bob.addListener(EimFactoryClientLogonTest.recorder(toBob));
        // Invitations land in the same queue as messages, so a reader must skip messages to reach
        // an offer.
        bob.addFileTransferInvitationListener(toBob::add);

        assertTrue(alice.connect(alice.getPropertiesConnectDefault()));
        assertTrue(bob.connect(new EIMXmppPropertiesConnection("127.0.0.1", port, false, false, false)));
        // Waits up to 10 s until both rosters show the shared contact.
        for (int i = 0; i < 100 && (alice.getContactList().getContacts().length == 0 || bob.getContactList().getContacts().length == 0); i++) {
            Thread.sleep(100);
        }
        assertTrue(alice.isOnline() && bob.isOnline());
        assertEquals("bob@127.0.0.1", alice.getContactList().getContactsInGroup("Friends").nextElement());

        alice.sendMessage(new EIMMessage(IMessage.IM, alice.getName(), "bob@127.0.0.1", "hi bob", EIMManagerDate.getInstance().getNow()));
        // The first event recorded for bob must be this message; any other event breaks the cast
        // or the text check.
        assertEquals("hi bob", ((IMessage) toBob.poll(10, TimeUnit.SECONDS)).getMessage());
        bob.sendMessage(new EIMMessage(IMessage.IM, bob.getName(), "alice@127.0.0.1", "hi alice", EIMManagerDate.getInstance().getNow()));
        assertEquals("hi alice", ((IMessage) toAlice.poll(10, TimeUnit.SECONDS)).getMessage());

        final File file = new File(dir, "offer.txt");
        Files.write(file.toPath(), "a file".getBytes(StandardCharsets.UTF_8));
        alice.createFileTransferOutgoing("bob@127.0.0.1", new String[] {file.getPath()}).invite();
        Object offer;
        // Stops at the first non-message, including null after 10 s, which the assertion below
        // then prints.
        do {
            offer = toBob.poll(10, TimeUnit.SECONDS); // typing notices come first
        } while (offer instanceof IMessage);
        assertTrue(String.valueOf(offer), offer instanceof FileTransferInvitationEvent);
        final IFileTransferIncoming incoming = ((FileTransferInvitationEvent) offer).getTransfer();
        assertEquals("offer.txt", incoming.getFileNames()[0]);
        final BlockingQueue<FileTransferState> states = new LinkedBlockingQueue<FileTransferState>();
        incoming.addFileSessionListener((session, event) -> states.add(event.getState()));
        final File received = new File(dir, "received");
        received.mkdirs();
        incoming.setSaveToDirectory(received);
        incoming.accept();
        FileTransferState state;
        // Drains states until a terminal one or 10 s of silence; a null or Cancelled result then
        // fails the equality with a readable value.
        do {
            state = states.poll(10, TimeUnit.SECONDS);
        } while (state != null && state != FileTransferState.Finished && state != FileTransferState.Cancelled);
        assertEquals(FileTransferState.Finished, state);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(received, "offer.txt").toPath()));
        disconnect(alice, bob);
    }

    /**
     * A sender that offers only the in-band bytestream (as outside clients may) gets it chosen and
     * its blocks saved, each confirmed.
     */
    @Test
    public void aFileOfferedOnlyInBandArrivesInBand() throws Exception {
        final IClient alice = EIMFactoryClient.getInstance().createClient(new EIMClientIdentAuth(null, 50, null, "alice", "alicepw", null), null, null);
        final IClient bob = EIMFactoryClient.getInstance().createClient(new EIMClientIdentAuth(null, 50, null, "bob", "bobpw", null), null, null);
        final BlockingQueue<FileTransferInvitationEvent> offers = new LinkedBlockingQueue<FileTransferInvitationEvent>();
        bob.addFileTransferInvitationListener(offers::add);
        assertTrue(alice.connect(new EIMXmppPropertiesConnection("127.0.0.1", port, false, false, false)));
        assertTrue(bob.connect(new EIMXmppPropertiesConnection("127.0.0.1", port, false, false, false)));
        for (int i = 0; i < 100 && !(alice.isOnline() && bob.isOnline()); i++) {
            Thread.sleep(100);
        }
        // The private service field is read by reflection to reach the XMPP connection, so raw
        // stanzas go out as alice without the program's own outgoing transfer, which would offer
        // more methods.
        final Field service = ClientImpl.class.getDeclaredField("service");
        service.setAccessible(true);
        final AbstractXmppConnection sender = ((XmppClient) service.get(alice)).getConnection();
        // Bob's full address; the filter compares each packet's sender with it exactly.
        final String to = ((XmppClient) service.get(bob)).getConnection().getUser();
        final BlockingQueue<IQ> answers = new LinkedBlockingQueue<IQ>();
        // Collects only bob's result and error IQs; each later step polls this queue for the
        // answer to its own request, in order.
        sender.addPacketListener(packet -> answers.add((IQ) packet), packet -> to.equals(packet.getFrom()) && packet instanceof IQ
            && (((IQ) packet).getType() == IQ.IQType.RESULT || ((IQ) packet).getType() == IQ.IQType.ERROR));

        // 22 bytes: with a block size of 16, block 0 carries bytes 0–15 and block 1 bytes 16–21.
        final byte[] data = "in band, in two blocks".getBytes(StandardCharsets.UTF_8);
        final StreamInitiation.Offer offer = new StreamInitiation.Offer();
        offer.setType(IQ.IQType.SET);
        offer.setTo(to);
        offer.setSessionId("ibb1");
        offer.setFile("inband.txt", data.length);
        final DataForm form = new DataForm("form");
        final FormField method = new FormField("stream-method");
        // The stream-method field lists only the in-band namespace, so accepting can only choose
        // that method.
        method.addOption(InBandBytestream.NAMESPACE);
        form.addField(method);
        offer.setFeatureForm(form);
        sender.sendPacket(offer);
        final IFileTransferIncoming incoming = offers.poll(10, TimeUnit.SECONDS).getTransfer();
        final File received = new File(dir, "inband");
        received.mkdirs();
        incoming.setSaveToDirectory(received);
        incoming.accept();
        // The first answer after accept is bob's stream-initiation result, whose form names the
        // method chosen.
        assertEquals(InBandBytestream.NAMESPACE, ((StreamInitiation.Offer) answers.poll(10, TimeUnit.SECONDS)).getFeatureForm().getField("stream-method").getValues().next());

        final String ibb = " xmlns=\"" + InBandBytestream.NAMESPACE + "\" sid=\"ibb1\"";
        // Open, data seq 0, data seq 1, close: each is sent only after the previous one got a
        // RESULT, so bob receives the stream in order.
        for (final String request : new String[] {"<open" + ibb + " block-size=\"16\"/>",
                "<data" + ibb + " seq=\"0\">" + Base64.getEncoder().encodeToString(Arrays.copyOf(data, 16)) + "</data>",
                "<data" + ibb + " seq=\"1\">" + Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, 16, data.length)) + "</data>",
                "<close" + ibb + "/>"}) {
            final IQ iq = new IQ();
            iq.setType(IQ.IQType.SET);
            iq.setTo(to);
            iq.setChildElementXML(request);
            sender.sendPacket(iq);
            assertEquals(IQ.IQType.RESULT, answers.poll(10, TimeUnit.SECONDS).getType());
        }
        // The saved file takes the name given in the offer.
        assertArrayEquals(data, Files.readAllBytes(new File(received, "inband.txt").toPath()));
        disconnect(alice, bob);
    }

    /**
     * A Jabber contact added and removed again leaves the list without an error in the log (the
     * roster push removes it; the answer to the removal asks for nothing more).
     */
    @Test
    public void aRemovedContactLeavesWithoutErrors() throws Exception {
        final IClient alice = EIMFactoryClient.getInstance().createClient(new EIMClientIdentAuth(null, 50, null, "alice", "alicepw", null), null, null);
        assertTrue(alice.connect(new EIMXmppPropertiesConnection("127.0.0.1", port, false, false, false)));
        for (int i = 0; i < 100 && alice.getContactList().getContacts().length == 0; i++) {
            Thread.sleep(100);
        }
        // Up to 10 s are allowed for a second entry to appear; the count is not asserted before
        // the removal.
        alice.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("carol@127.0.0.1", null, "Friends");
        for (int i = 0; i < 100 && alice.getContactList().getContacts().length < 2; i++) {
            Thread.sleep(100);
        }
        final BlockingQueue<LogRecord> errors = new LinkedBlockingQueue<LogRecord>();
        // Keeps records of WARNING and above; it is attached only around the removal, so log-on
        // warnings are not counted.
        final Handler handler = new Handler() {
            public void publish(final LogRecord record) {
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                    errors.add(record);
                }
            }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger("EIM").addHandler(handler);
        try {
            alice.getManipulatorContact(IContactList.CONTACT_LIST).removeContact("carol@127.0.0.1", "Friends");
            for (int i = 0; i < 100 && alice.getContactList().getContacts().length > 1; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, alice.getContactList().getContacts().length);
            final LogRecord error = errors.poll(2, TimeUnit.SECONDS);
            // Null when nothing was logged within 2 s; otherwise the failure shows the message and
            // the throwable.
            assertEquals(null, error == null ? null : error.getMessage() + " " + error.getThrown());
        } finally {
            Logger.getLogger("EIM").removeHandler(handler);
            disconnect(alice);
        }
    }

    /**
     * A Jabber contact blocked (the deny list, as the Blocked contacts dialog adds it) is kept in the
     * server's privacy list, the default one of the account's permit mode: its messages no longer
     * arrive, and the account's next log-on lists it as blocked.
     */
    @Test
    public void aBlockedContactStaysBlockedOnTheServer() throws Exception {
        Assume.assumeTrue("prosody-modules is not installed", PRIVACY_LISTS.isDirectory());
        final BlockingQueue<Object> toAlice = new LinkedBlockingQueue<Object>();
        IClient alice = privacyClient("alice", toAlice);
        final IClient bob = privacyClient("bob", new LinkedBlockingQueue<Object>());
        for (String other : new String[] {"x@127.0.0.1", "y@127.0.0.1"}) { // then x unblocked: bob's entry orders after y's
            // Half-second pauses let the server answer each list change before the next one.
            assertTrue(alice.getManipulatorContact(IContactList.DENY_LIST).addContactToList(other, null, null));
            Thread.sleep(500);
        }
        assertTrue(alice.getManipulatorContact(IContactList.DENY_LIST).removeContact("x@127.0.0.1", null));
        Thread.sleep(500);
        assertTrue(alice.getManipulatorContact(IContactList.DENY_LIST).addContactToList("bob@127.0.0.1", null, null));
        // One second for the block to take effect before bob sends; no message within 2 s counts
        // as blocked.
        Thread.sleep(1000);
        bob.sendMessage(new EIMMessage(IMessage.IM, bob.getName(), "alice@127.0.0.1", "blocked", EIMManagerDate.getInstance().getNow()));
        assertEquals(null, toAlice.poll(2, TimeUnit.SECONDS));
        disconnect(alice);
        // A new client of the same account rebuilds its deny list from the server at log-on, so
        // this checks what the server kept.
        alice = privacyClient("alice", toAlice);
        try {
            // A sorted set gives toString a fixed order to compare against.
            Set<String> blocked = new TreeSet<String>();
            for (IContact contact : alice.getDenyList().getContacts()) {
                blocked.add(contact.getName());
            }
            assertEquals("[bob@127.0.0.1, y@127.0.0.1]", blocked.toString());
        } finally {
            // Unblocks both again even when the check fails, so the server's list is restored for
            // later runs.
            for (String other : new String[] {"bob@127.0.0.1", "y@127.0.0.1"}) {
                alice.getManipulatorContact(IContactList.DENY_LIST).removeContact(other, null);
                Thread.sleep(1000); // each change is made on the list as the server last answered
            }
            disconnect(alice, bob);
        }
    }

    /**
     * A Jabber client on line, in the permit mode the program sets once an account is on line.
     */
    private static IClient privacyClient(final String user, final BlockingQueue<Object> into) throws Exception {
        // Connects through explicit host and port, registers a recorder feeding the queue given,
        // and returns only after the permit mode is set.
        final IClient client = EIMFactoryClient.getInstance().createClient(new EIMClientIdentAuth(null, 50, null, user, user + "pw", null), null, null);
        client.addListener(EimFactoryClientLogonTest.recorder(into));
        assertTrue(client.connect(new EIMXmppPropertiesConnection("127.0.0.1", port, false, false, false)));
        // Waits up to 10 s for the client to come on line.
        for (int i = 0; i < 100 && !client.isOnline(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000); // the privacy lists fetched (or made) at log-on
        // Set after the pause so it applies to the lists the log-on already fetched or made.
        client.setPermitMode(PermitMode.DenySome.getPermitValue());
        return client;
    }

    /**
     * Disconnects and waits until off line: the next test's client of the same account reads the
     * owner's state from the same storage, and its connect() is refused while that is still
     * DISCONNECTING.
     */
    private static void disconnect(final IClient... clients) throws InterruptedException {
        // Clients go off line one after another; each gets up to 10 s to reach OFFLINE before the
        // next is disconnected, and a timeout is not asserted.
        for (final IClient client : clients) {
            client.disconnect();
            for (int i = 0; i < 100 && client.getStatus() != EIMState.OFFLINE.toMainStatus(); i++) {
                Thread.sleep(100);
            }
        }
    }
}
