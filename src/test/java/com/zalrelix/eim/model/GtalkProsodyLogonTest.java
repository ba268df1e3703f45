package com.zalrelix.eim.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.FileTransferInvitationEvent;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IFileTransferIncoming;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;
import com.zalrelix.eim.util.EIMManagerDate;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

    private static File dir;
    private static Process prosody;
    private static int port;

    @BeforeClass
    public static void startProsody() throws Exception {
        Assume.assumeTrue("prosody is not installed", new File("/usr/bin/prosody").canExecute());
        dir = Files.createTempDirectory("prosody").toFile();
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        final File config = new File(dir, "prosody.cfg.lua");
        Files.write(config.toPath(), ("prosody_user = \"root\"\ndata_path = \"" + dir + "\"\ninterfaces = { \"127.0.0.1\" }\n"
            + "c2s_ports = { " + port + " }\nc2s_direct_tls_ports = {}\ns2s_ports = {}\nhttp_ports = {}\nhttps_ports = {}\n"
            + "modules_enabled = { \"roster\", \"groups\", \"saslauth\", \"disco\", \"presence\", \"message\", \"iq\" }\n"
            + "modules_disabled = { \"s2s\", \"tls\", \"posix\" }\nc2s_require_encryption = false\nallow_unencrypted_plain_auth = true\n"
            + "authentication = \"internal_plain\"\ndaemonize = false\nlog = { error = \"" + dir + "/prosody.log\" }\n"
            + "groups_file = \"" + dir + "/groups.txt\"\nVirtualHost \"127.0.0.1\"\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "groups.txt").toPath(), "[Friends]\nalice@127.0.0.1=Alice\nbob@127.0.0.1=Bob\n".getBytes(StandardCharsets.UTF_8));
        for (final String user : new String[] {"alice", "bob"}) {
            assertEquals(0, new ProcessBuilder("prosodyctl", "--config", config.getPath(), "register", user, "127.0.0.1", user + "pw")
                .redirectErrorStream(true).redirectOutput(new File(dir, "prosodyctl.log")).start().waitFor());
        }
        prosody = new ProcessBuilder("prosody", "--config", config.getPath()).redirectErrorStream(true)
            .redirectOutput(new File(dir, "prosody.out")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (final java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        Files.write(new File(dir, "gtalk.properties").toPath(), ("EIMXmppHostMain=127.0.0.1\nEIMXmppPortMain=" + port + "\n").getBytes(StandardCharsets.UTF_8));
        EIMFactoryClient.getInstance().setFolderProperties(dir);
    }

    @AfterClass
    public static void stopProsody() {
        EIMFactoryClient.getInstance().setFolderProperties(null);
        if (prosody != null) {
            prosody.destroy();
        }
    }

    @Test
    public void googleTalkLogsOnThroughItsSettingsAndTalksWithJabber() throws Exception {
        final EIMFactoryClient factory = EIMFactoryClient.getInstance();
        final BlockingQueue<Object> toAlice = new LinkedBlockingQueue<Object>();
        final IClient alice = factory.createClient(new EIMClientIdentAuth(null, 51, null, "alice", "alicepw", null), null, null);
        alice.addListener(EimFactoryClientLogonTest.recorder(toAlice));
        final BlockingQueue<Object> toBob = new LinkedBlockingQueue<Object>();
        final IClient bob = factory.createClient(new EIMClientIdentAuth(null, 50, null, "bob", "bobpw", null), null, null);
        bob.addListener(EimFactoryClientLogonTest.recorder(toBob));
        bob.addFileTransferInvitationListener(toBob::add);

        assertTrue(alice.connect(alice.getPropertiesConnectDefault()));
        assertTrue(bob.connect(new EIMXmppPropertiesConnection("127.0.0.1", port, false, false, false)));
        for (int i = 0; i < 100 && (alice.getContactList().getContacts().length == 0 || bob.getContactList().getContacts().length == 0); i++) {
            Thread.sleep(100);
        }
        assertTrue(alice.isOnline() && bob.isOnline());
        assertEquals("bob@127.0.0.1", alice.getContactList().getContactsInGroup("Friends").nextElement());

        alice.sendMessage(new EIMMessage(IMessage.IM, alice.getName(), "bob@127.0.0.1", "hi bob", EIMManagerDate.getInstance().getNow()));
        assertEquals("hi bob", ((IMessage) toBob.poll(10, TimeUnit.SECONDS)).getMessage());
        bob.sendMessage(new EIMMessage(IMessage.IM, bob.getName(), "alice@127.0.0.1", "hi alice", EIMManagerDate.getInstance().getNow()));
        assertEquals("hi alice", ((IMessage) toAlice.poll(10, TimeUnit.SECONDS)).getMessage());

        final File file = new File(dir, "offer.txt");
        Files.write(file.toPath(), "a file".getBytes(StandardCharsets.UTF_8));
        alice.createFileTransferOutgoing("bob@127.0.0.1", new String[] {file.getPath()}).invite();
        Object offer;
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
        do {
            state = states.poll(10, TimeUnit.SECONDS);
        } while (state != null && state != FileTransferState.Finished && state != FileTransferState.Cancelled);
        assertEquals(FileTransferState.Finished, state);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(received, "offer.txt").toPath()));
        alice.disconnect();
        bob.disconnect();
    }
}
