package com.zalrelix.eim.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.FileTransferInvitationEvent;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IFileTransferInvitationListener;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.storage.TempStorageProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The factory makes a client for every network it names, and clients log on to servers played by
 * the test on 127.0.0.1: AIM and ICQ clients through their OSCAR connection (a refused password;
 * online, the server-stored contacts, their presence, messages both ways, file offers both ways),
 * XMPP and Facebook clients (a refused login; online, the roster and a message), an MSN client up
 * to a refused sign-in.
 */
public class EimFactoryClientLogonTest {

    private final EIMFactoryClient factory = EIMFactoryClient.getInstance();

    @Test
    public void everyNetworkGetsAnOfflineClient() {
        final TempStorageProvider storage = new TempStorageProvider();
        for (final int uid : EIMFactoryClient.getListUidService()) {
            final IClient client = factory.createClient(new EIMClientIdentAuth("", uid, "", "someone" + uid + "@example.com", "pw", null), null, storage);
            assertEquals(EIMFactoryClient.getNameService(uid), client.getProtocolName());
            assertEquals("someone" + uid + "@example.com", client.getName());
            assertFalse(client.isOnline());
        }
    }

    private static void writeFlap(final OutputStream out, final int channel, final byte[] data) throws IOException {
        out.write(new byte[] {0x2a, (byte) channel, 0, 0, (byte) (data.length >> 8), (byte) data.length});
        out.write(data);
        out.flush();
    }

    private static byte[] readFlap(final DataInputStream in, final int channel) throws IOException {
        assertEquals(0x2a, in.readUnsignedByte());
        assertEquals(channel, in.readUnsignedByte());
        in.readUnsignedShort();
        final byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return data;
    }

    private static void writeSnac(final OutputStream out, final int subtype, final byte[] request, final byte[] data) throws IOException {
        final ByteArrayOutputStream snac = new ByteArrayOutputStream();
        snac.write(new byte[] {0, 0x17, 0, (byte) subtype, 0, 0});
        snac.write(request, 6, 4);
        snac.write(data);
        writeFlap(out, 2, snac.toByteArray());
    }

    @Test
    public void aimClientLogsOnAndReportsTheRefusedPassword() throws Exception {
        final ServerSocket auth = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
        final CountDownLatch answer = new CountDownLatch(1);
        final Thread server = new Thread(new Runnable() {
            public void run() {
                try (Socket socket = auth.accept()) {
                    final DataInputStream in = new DataInputStream(socket.getInputStream());
                    final OutputStream out = socket.getOutputStream();
                    writeFlap(out, 1, new byte[] {0, 0, 0, 1});
                    readFlap(in, 1);
                    final byte[] keyRequest = readFlap(in, 2);
                    seen.add(keyRequest);
                    answer.await(10, TimeUnit.SECONDS);
                    writeSnac(out, 7, keyRequest, new byte[] {0, 1, 'k'});
                    final byte[] login = readFlap(in, 2);
                    writeSnac(out, 3, login, new byte[] {0, 1, 0, 7, 's', 'o', 'm', 'e', 'o', 'n', 'e', 0, 8, 0, 2, 0, 5});
                    Thread.sleep(500);
                } catch (Throwable e) {
                    seen.add(e);
                }
            }
        });
        server.setDaemon(true);
        server.start();

        final IClient client = factory.createClient(new EIMClientIdentAuth("", 10, "", "someone", "wrong", null), null, new TempStorageProvider());
        client.addListener(recorder(seen));
        assertTrue(client.connect(new PropertiesConnection("127.0.0.1", auth.getLocalPort(), 5000)));

        final Object keyRequest = seen.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(keyRequest), keyRequest instanceof byte[]);
        final byte[] snac = (byte[]) keyRequest;
        assertArrayEquals(new byte[] {0, 0x17, 0, 6}, Arrays.copyOf(snac, 4));
        assertTrue(new String(snac, StandardCharsets.ISO_8859_1).contains("someone"));
        // while it logs on, a second log-on is refused
        assertFalse(client.connect(new PropertiesConnection("127.0.0.1", auth.getLocalPort(), 5000)));
        answer.countDown();

        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_PASSWORD, seen.poll(30, TimeUnit.SECONDS));
        assertFalse(client.isOnline());
        // offline again: the next log-on gets as far as checking its host
        try {
            client.connect(new PropertiesConnection("", 1));
            fail("an empty host is refused");
        } catch (IllegalArgumentException expected) {
        }
        auth.close();
    }

    private static byte[] tlv(final int type, final byte[] value) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type >> 8);
        out.write(type);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static void writeSnac(final OutputStream out, final int family, final int subtype, final byte[] data) throws IOException {
        final ByteArrayOutputStream snac = new ByteArrayOutputStream();
        snac.write(new byte[] {0, (byte) family, 0, (byte) subtype, 0, 0, 0, 0, 0, 0});
        snac.write(data);
        writeFlap(out, 2, snac.toByteArray());
    }

    /** What the sign-on server does once it has told the client its rate classes. */
    private interface Online {
        void run(DataInputStream in, OutputStream out) throws Exception;
    }

    private final BlockingQueue<Object> errors = new LinkedBlockingQueue<Object>();

    private static byte[] readUntil(final DataInputStream in, final int family, final int subtype) throws IOException {
        while (true) {
            final byte[] snac = readFlap(in, 2);
            if (family == snac[1] && subtype == snac[3]) {
                return snac;
            }
        }
    }

    private void serve(final ServerSocket server, final Online conversation) {
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try (Socket socket = server.accept()) {
                    conversation.run(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
                    while (true) {
                        readFlap(new DataInputStream(socket.getInputStream()), 2);
                    }
                } catch (java.io.EOFException | java.net.SocketException closed) {
                } catch (Throwable e) {
                    errors.add(e);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Logs the client on through an authorizer and a sign-on server on 127.0.0.1; the sign-on
     * server offers the families, then runs the conversation.
     */
    private IClient aimClient() {
        return factory.createClient(new EIMClientIdentAuth("", 10, "", "someone", "secret", null), null, new TempStorageProvider());
    }

    private void logOn(final IClient client, final Online online) throws Exception {
        logOn(client, new byte[] {0, 1, 0, 3, 0, 4}, online);
    }

    private void logOn(final IClient client, final byte[] families, final Online online) throws Exception {
        final ServerSocket bos = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final ServerSocket auth = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final boolean icq = "ICQ".equals(client.getProtocolName());
        serve(auth, new Online() {
            public void run(final DataInputStream in, final OutputStream out) throws Exception {
                writeFlap(out, 1, new byte[] {0, 0, 0, 1});
                // ICQ logs on in the hello flap itself, AIM with an MD5 key exchange
                final byte[] hello = readFlap(in, 1);
                final ByteArrayOutputStream answer = new ByteArrayOutputStream();
                answer.write(tlv(1, client.getName().getBytes(StandardCharsets.US_ASCII)));
                answer.write(tlv(5, ("127.0.0.1:" + bos.getLocalPort()).getBytes(StandardCharsets.US_ASCII)));
                answer.write(tlv(6, new byte[] {1, 2, 3}));
                if (icq) {
                    assertTrue(new String(hello, StandardCharsets.ISO_8859_1).contains(client.getName()));
                    writeFlap(out, 4, answer.toByteArray());
                } else {
                    writeSnac(out, 7, readFlap(in, 2), new byte[] {0, 1, 'k'});
                    writeSnac(out, 3, readFlap(in, 2), answer.toByteArray());
                }
                auth.close();
            }
        });
        serve(bos, new Online() {
            public void run(final DataInputStream in, final OutputStream out) throws Exception {
                writeFlap(out, 1, new byte[] {0, 0, 0, 1});
                readFlap(in, 1);
                writeSnac(out, 1, 3, families);
                final byte[] versions = readFlap(in, 2);
                writeSnac(out, 1, 0x18, Arrays.copyOfRange(versions, 10, versions.length));
                readFlap(in, 2);
                writeSnac(out, 1, 7, new byte[] {0, 0});
                bos.close();
                online.run(in, out);
            }
        });
        assertTrue(client.connect(new PropertiesConnection("127.0.0.1", auth.getLocalPort(), 5000)));
    }

    @Test
    public void aimClientGoesOnlineAndHearsFileOffers() throws Exception {
        final BlockingQueue<FileTransferInvitationEvent> offers = new LinkedBlockingQueue<FileTransferInvitationEvent>();
        final IClient client = aimClient();
        client.addFileTransferInvitationListener(new IFileTransferInvitationListener() {
            public void receivedInvitation(final FileTransferInvitationEvent event) {
                offers.add(event);
            }
        });
        logOn(client, new Online() {
            public void run(final DataInputStream in, final OutputStream out) throws Exception {
                // online: the connection asks for the services of other servers (the mail check)
                // once its listeners are set
                readUntil(in, 1, 4);
                final ByteArrayOutputStream rv = new ByteArrayOutputStream();
                rv.write(new byte[] {0, 0, 5, 5, 5, 5, 5, 5, 5, 5});
                rv.write(new byte[] {0x09, 0x46, 0x13, 0x43, 0x4C, 0x7F, 0x11, (byte) 0xD1, (byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0, 0});
                rv.write(tlv(2, new byte[] {127, 0, 0, 1}));
                rv.write(tlv(5, new byte[] {0, 1}));
                rv.write(tlv(0x2711, new byte[] {0, 1, 0, 1, 0, 0, 0, 3, 'a', '.', 'b', 0}));
                final ByteArrayOutputStream icbm = new ByteArrayOutputStream();
                icbm.write(new byte[] {5, 5, 5, 5, 5, 5, 5, 5, 0, 2, 3, 'B', 'o', 'b', 0, 0, 0, 0});
                icbm.write(tlv(5, rv.toByteArray()));
                writeSnac(out, 4, 7, icbm.toByteArray());
            }
        });

        final FileTransferInvitationEvent offer = offers.poll(30, TimeUnit.SECONDS);
        assertTrue("no offer; server errors: " + errors, null != offer);
        assertTrue(client.isOnline());
        assertTrue(offer.getTransfer().getSender(), "bob".equalsIgnoreCase(offer.getTransfer().getSender()));
        assertEquals(Arrays.asList("a.b"), Arrays.asList(offer.getTransfer().getFileNames()));
        assertEquals(3, offer.getTransfer().getFileSize());
        client.disconnect();
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void aimClientReceivesAndSendsMessages() throws Exception {
        final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
        final IClient client = aimClient();
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        client.addListener(recorder(received));
        logOn(client, new Online() {
            public void run(final DataInputStream in, final OutputStream out) throws Exception {
                readUntil(in, 1, 4);
                final byte[] text = "hello".getBytes(StandardCharsets.US_ASCII);
                final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
                fragments.write(new byte[] {5, 1, 0, 1, 1, 1, 1, 0, (byte) (4 + text.length), 0, 0, 0, 0});
                fragments.write(text);
                final ByteArrayOutputStream icbm = new ByteArrayOutputStream();
                icbm.write(new byte[] {7, 7, 7, 7, 7, 7, 7, 7, 0, 1, 5, 'A', 'l', 'i', 'c', 'e', 0, 0, 0, 0});
                icbm.write(tlv(2, fragments.toByteArray()));
                writeSnac(out, 4, 7, icbm.toByteArray());
                sent.add(readUntil(in, 4, 6));
            }
        });
        final IMessage message = (IMessage) received.poll(30, TimeUnit.SECONDS);
        assertTrue("no message; server errors: " + errors, null != message);
        assertEquals(IMessage.IM, message.getType());
        assertTrue(message.getSender(), "alice".equalsIgnoreCase(message.getSender()));
        assertTrue(message.getMessage(), message.getMessage().contains("hello"));

        assertTrue(client.sendMessage(new EIMMessage(IMessage.IM, "someone", "carl", "yo", new java.util.Date())));
        final byte[] snac = sent.poll(30, TimeUnit.SECONDS);
        assertTrue("nothing sent; server errors: " + errors, null != snac);
        final String data = new String(snac, StandardCharsets.ISO_8859_1);
        assertTrue(data, data.contains("\u0004carl") && data.contains("yo"));
        client.disconnect();
        assertTrue(errors.toString(), errors.isEmpty());
    }

    private static byte[] ssiItem(final String name, final int group, final int item, final int type, final byte[] tlvs) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        out.write(0);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
        out.write(new byte[] {0, (byte) group, 0, (byte) item, 0, (byte) type, 0, (byte) tlvs.length}, 0, 8);
        out.write(tlvs, 0, tlvs.length);
        return out.toByteArray();
    }

    @Test
    public void aimClientLoadsItsContactsFollowsTheirPresenceAndOffersThemFiles() throws Exception {
        final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
        final IClient client = aimClient();
        logOn(client, new byte[] {0, 1, 0, 3, 0, 4, 0, 0x13}, new Online() {
            public void run(final DataInputStream in, final OutputStream out) throws Exception {
                final byte[] request = readUntil(in, 0x13, 4);
                final ByteArrayOutputStream list = new ByteArrayOutputStream();
                list.write(new byte[] {0, 0, 3});
                list.write(ssiItem("", 0, 0, 1, tlv(0xc8, new byte[] {0, 1})));
                list.write(ssiItem("Friends", 1, 0, 1, tlv(0xc8, new byte[] {0, 2})));
                list.write(ssiItem("bob", 1, 2, 0, new byte[0]));
                list.write(new byte[] {0, 0, 0, 1});
                final ByteArrayOutputStream snac = new ByteArrayOutputStream();
                snac.write(new byte[] {0, 0x13, 0, 6, 0, 0});
                snac.write(request, 6, 4);
                list.writeTo(snac);
                writeFlap(out, 2, snac.toByteArray());
                // online: bob comes online
                readUntil(in, 1, 4);
                writeSnac(out, 3, 0x0b, new byte[] {3, 'b', 'o', 'b', 0, 0, 0, 1, 0, 1, 0, 2, 0, 0x10});
                sent.add(readUntil(in, 4, 6));
            }
        });
        // a list is a view of the contacts the client holds when it is asked for
        IContactList contacts = client.getContactList();
        for (int i = 0; i < 300 && 0 == contacts.getContactCount(); i++) {
            Thread.sleep(100);
            contacts = client.getContactList();
        }
        assertEquals("server errors: " + errors, 1, contacts.getContactCount());
        assertEquals(Arrays.asList("Friends"), java.util.Collections.list(contacts.getGroups()));
        assertTrue("bob".equalsIgnoreCase(contacts.getContactsInGroup("Friends").nextElement()));
        IContact bob = contacts.getContactInGroup("bob", "Friends");
        for (int i = 0; i < 300 && 1 != bob.getStatus(); i++) {
            Thread.sleep(100);
            bob = client.getContactList().getContactInGroup("bob", "Friends");
        }
        assertEquals(1, bob.getStatus());

        // files go to a contact of the list: the offer is a rendezvous message to bob
        final java.io.File file = java.io.File.createTempFile("eimoffer", ".txt");
        file.deleteOnExit();
        client.createFileTransferOutgoing("bob", new String[] {file.getPath()}).invite();
        final byte[] offer = sent.poll(30, TimeUnit.SECONDS);
        assertTrue("no offer; server errors: " + errors, null != offer);
        assertEquals(2, offer[10 + 9]);
        assertEquals("bob", new String(offer, 10 + 11, 3, StandardCharsets.US_ASCII));
        final String data = new String(offer, StandardCharsets.ISO_8859_1);
        assertTrue(data.contains(new String(new byte[] {0x09, 0x46, 0x13, 0x43, 0x4C, 0x7F, 0x11, (byte) 0xD1}, StandardCharsets.ISO_8859_1)));
        assertTrue(data.contains(file.getName()));
        client.disconnect();
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /** Collects the reasons the client reports for a lost connection, and the messages it gets. */
    static IClientListener recorder(final BlockingQueue<Object> into) {
        return new IClientListener() {
            public void connectionLost(final IClient c, final ReasonClose reason) {
                into.add(reason);
            }

            public void incomingContact(final IClient c, final IContact contact) {
            }

            public void incomingGroupNotification(final IClient c, final int nType, final IGroup group) {
            }

            public void removedContact(final IClient c, final IContact contact) {
            }

            public void incomingOwnerNotification(final IClient c, final int nType) {
            }

            public void incomingMessage(final IClient c, final IMessage msg) {
                into.add(msg);
            }

            public void adminMessage(final IClient c, final IMessage msg) {
            }
        };
    }

    @Test
    public void msnClientReportsTheRefusedSignIn() throws Exception {
        final ServerSocket ns = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
        final Thread server = new Thread(new Runnable() {
            public void run() {
                try (Socket socket = ns.accept()) {
                    final java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    final OutputStream out = socket.getOutputStream();
                    for (final String reply : new String[] {"VER # MSNP8 CVR0", "CVR # 6.0.0602 6.0.0602 1.0.0000 http://example.com/d http://example.com/i", "911 #"}) {
                        final String line = in.readLine();
                        seen.add(line);
                        out.write((reply.replace("#", line.split(" ")[1]) + "\r\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                    while (null != in.readLine()) {
                    }
                } catch (Throwable e) {
                    errors.add(e);
                }
            }
        });
        server.setDaemon(true);
        server.start();

        final IClient client = factory.createClient(new EIMClientIdentAuth("", 30, "", "ann@example.com", "wrong", null), null, new TempStorageProvider());
        client.addListener(recorder(seen));
        assertTrue(client.connect(new PropertiesConnection("127.0.0.1", ns.getLocalPort(), 5000)));
        assertTrue(String.valueOf(seen.poll(30, TimeUnit.SECONDS)).startsWith("VER "));
        assertTrue(String.valueOf(seen.poll(30, TimeUnit.SECONDS)).startsWith("CVR "));
        assertEquals("USR 3 TWN I ann@example.com", seen.poll(30, TimeUnit.SECONDS));
        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_PASSWORD, seen.poll(30, TimeUnit.SECONDS));
        assertFalse(client.isOnline());
        ns.close();
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /** Reads what the client wrote until the text holds the marker. */
    private static String readUntil(final java.io.InputStream in, final StringBuilder got, final String marker) throws IOException {
        final byte[] buffer = new byte[4096];
        while (!got.toString().contains(marker)) {
            final int n = in.read(buffer);
            if (n < 0) {
                throw new java.io.EOFException(got.toString());
            }
            got.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        return got.toString();
    }

    @Test
    public void xmppClientReportsTheRefusedLogin() throws Exception {
        final ServerSocket xmpp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
        final Thread server = new Thread(new Runnable() {
            public void run() {
                try (Socket socket = xmpp.accept()) {
                    final java.io.InputStream in = socket.getInputStream();
                    final OutputStream out = socket.getOutputStream();
                    final StringBuilder got = new StringBuilder();
                    readUntil(in, got, ">");
                    out.write(("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='example.com' version='1.0'>"
                            + "<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms></stream:features>").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    got.setLength(0);
                    seen.add(readUntil(in, got, "</auth>"));
                    out.write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure></stream:stream>".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(500);
                } catch (Throwable e) {
                    errors.add(e);
                }
            }
        });
        server.setDaemon(true);
        server.start();

        final IClient client = factory.createClient(new EIMClientIdentAuth("", 50, "", "ann@example.com", "wrong", null), null, new TempStorageProvider());
        client.addListener(recorder(seen));
        assertTrue(client.connect(new PropertiesConnection("127.0.0.1", xmpp.getLocalPort(), 5000)));
        final Object auth = seen.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(auth), String.valueOf(auth).contains("mechanism='PLAIN'") || String.valueOf(auth).contains("mechanism=\"PLAIN\""));
        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_PASSWORD, seen.poll(30, TimeUnit.SECONDS));
        assertFalse(client.isOnline());
        xmpp.close();
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void icqClientLogsOnInPlainAndGetsMessages() throws Exception {
        final IClient client = factory.createClient(new EIMClientIdentAuth("", 20, "", "123456", "secret", null), null, new TempStorageProvider());
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        client.addListener(recorder(received));
        logOn(client, new byte[] {0, 1, 0, 3, 0, 4, 0, 0x15}, new Online() {
            public void run(final DataInputStream in, final OutputStream out) throws Exception {
                readUntil(in, 1, 4);
                final byte[] text = "hi there".getBytes(StandardCharsets.US_ASCII);
                final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
                fragments.write(new byte[] {5, 1, 0, 1, 1, 1, 1, 0, (byte) (4 + text.length), 0, 0, 0, 0});
                fragments.write(text);
                final ByteArrayOutputStream icbm = new ByteArrayOutputStream();
                icbm.write(new byte[] {7, 7, 7, 7, 7, 7, 7, 7, 0, 1, 6, '6', '5', '4', '3', '2', '1', 0, 0, 0, 0});
                icbm.write(tlv(2, fragments.toByteArray()));
                writeSnac(out, 4, 7, icbm.toByteArray());
            }
        });
        final Object message = received.poll(30, TimeUnit.SECONDS);
        assertTrue("no message; server errors: " + errors, message instanceof IMessage);
        assertEquals("654321", ((IMessage) message).getSender());
        assertTrue(((IMessage) message).getMessage(), ((IMessage) message).getMessage().contains("hi there"));
        assertTrue(client.isOnline());
        client.disconnect();
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /** The id attribute of the first element of the name in the text. */
    private static String idOf(final String text, final String element) {
        final java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + element + "[^>]*\\sid=[\"']([^\"']*)[\"']").matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }

    @Test
    public void xmppClientLogsOnLoadsItsRosterAndGetsMessages() throws Exception {
        xmppLogOn(50);
    }

    @Test
    public void facebookClientLogsOnLoadsItsRosterAndGetsMessages() throws Exception {
        xmppLogOn(52);
    }

    /** An XMPP server: PLAIN login, bind, session, the roster with bob, then a message from him. */
    private void xmppLogOn(final int uid) throws Exception {
        final ServerSocket xmpp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Thread server = new Thread(new Runnable() {
            public void run() {
                try (Socket socket = xmpp.accept()) {
                    final java.io.InputStream in = socket.getInputStream();
                    final OutputStream out = socket.getOutputStream();
                    final String header = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='example.com' version='1.0'>";
                    final StringBuilder got = new StringBuilder();
                    readUntil(in, got, ">");
                    out.write((header + "<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms></stream:features>").getBytes(StandardCharsets.UTF_8));
                    readUntil(in, got, "</auth>");
                    out.write("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>".getBytes(StandardCharsets.UTF_8));
                    got.setLength(0);
                    readUntil(in, got, "<stream:stream");
                    readUntil(in, got, ">");
                    out.write((header + "<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>").getBytes(StandardCharsets.UTF_8));
                    got.setLength(0);
                    String bind = readUntil(in, got, "</iq>");
                    out.write(("<iq type='result' id='" + idOf(bind, "iq") + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>ann@example.com/eim</jid></bind></iq>").getBytes(StandardCharsets.UTF_8));
                    got.setLength(0);
                    String session = readUntil(in, got, "</iq>");
                    if (session.contains("xmpp-session")) {
                        out.write(("<iq type='result' id='" + idOf(session, "iq") + "'/>").getBytes(StandardCharsets.UTF_8));
                        got.setLength(0);
                    }
                    final String roster = readUntil(in, got, "jabber:iq:roster");
                    readUntil(in, got, "</iq>");
                    out.write(("<iq type='result' id='" + idOf(got.substring(roster.lastIndexOf("<iq")), "iq") + "' to='ann@example.com/eim'><query xmlns='jabber:iq:roster'>"
                            + "<item jid='bob@example.com' name='Bob' subscription='both'><group>Friends</group></item></query></iq>").getBytes(StandardCharsets.UTF_8));
                    out.write("<message from='bob@example.com/home' to='ann@example.com/eim' type='chat'><body>hi ann</body></message>".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // the server keeps no privacy lists (a Facebook client asks for none)
                    got.setLength(0);
                    final String privacy = readUntil(in, got, "jabber:iq:privacy");
                    readUntil(in, got, "</iq>");
                    out.write(("<iq type='error' id='" + idOf(got.substring(privacy.lastIndexOf("<iq")), "iq") + "'><error type='cancel'>"
                            + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    while (in.read() >= 0) {
                    }
                } catch (java.io.EOFException | java.net.SocketException closed) {
                } catch (Throwable e) {
                    errors.add(e);
                }
            }
        });
        server.setDaemon(true);
        server.start();

        final IClient client = factory.createClient(new EIMClientIdentAuth("", uid, "", "ann@example.com", "secret", null), null, new TempStorageProvider());
        final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();
        client.addListener(recorder(seen));
        assertTrue(client.connect(new PropertiesConnection("127.0.0.1", xmpp.getLocalPort(), 5000)));
        final Object message = seen.poll(30, TimeUnit.SECONDS);
        assertTrue("no message; server errors: " + errors + " " + message, message instanceof IMessage);
        assertTrue(((IMessage) message).getSender(), ((IMessage) message).getSender().startsWith("bob@example.com"));
        assertTrue(((IMessage) message).getMessage(), ((IMessage) message).getMessage().contains("hi ann"));
        assertTrue(client.isOnline());
        assertEquals("bob@example.com", client.getContactList().getContactsInGroup("Friends").nextElement());
        client.disconnect();
        xmpp.close();
        assertTrue(errors.toString(), errors.isEmpty());
    }
}
