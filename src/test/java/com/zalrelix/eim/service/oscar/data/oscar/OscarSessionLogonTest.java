/*
 * Drives OscarSession.connect against two local FLAP servers, each running on its own daemon
 * thread: an authorizer, and a sign-on server whose address the authorizer returns in its reply.
 * Each server runs a scripted Conversation. The script asserts the bytes the client sends and
 * answers with canned FLAP and SNAC frames, reusing the request id that the last readSnac stored
 * in the shared lastReqid field. Meanwhile the test thread takes state events from a queue fed by
 * a StateListener and waits at most 10 seconds for each one. An error on a server thread cannot
 * fail the test directly, so it is collected in serverErrors and shown in the test's assertions.
 */
package com.zalrelix.eim.service.oscar.data.oscar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.login.AuthFailure;
import com.zalrelix.eim.service.oscar.protocol.snac.login.ClientVersion;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The AIM log-on of an OscarSession against a tiny FLAP authorizer and sign-on server on
 * 127.0.0.1: key, MD5 hash, cookie, family versions, rate classes, client ready.
 */
public class OscarSessionLogonTest {
    /**
     * The authorizer sends these key bytes in its key reply, and md5Hash mixes the same bytes into
     * the expected login hash, so the two stay in step.
     */
    private static final byte[] KEY = "4711".getBytes(StandardCharsets.US_ASCII);
    /**
     * The authorizer hands out this cookie in TLV 6, and both sign-on servers expect it back in
     * TLV 6 of the client's channel 1 FLAP.
     */
    private static final byte[] COOKIE = {9, 8, 7, 6, 5, 4, 3, 2, 1};

    /**
     * Each listener is recorded so tearDown can close it even when a test fails before its server
     * has accepted a connection.
     */
    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    /**
     * Server threads add to this list under its own lock, and the test thread only reads it to
     * build assertion messages.
     */
    private final List<Throwable> serverErrors = new ArrayList<Throwable>();
    private OscarSession session;

    /**
     * Disconnects the session before closing the listeners, so the client's socket goes down
     * first.
     */
    @After
    public void tearDown() throws IOException {
        if (null != session) {
            session.disconnect();
        }
        for (final ServerSocket server : servers) {
            server.close();
        }
    }

    @Test
    public void logsOnWithHashAndCookieAndNegotiatesFamilies() throws Exception {
        // The sign-on server is opened first because the authorizer's script needs its port for
        // TLV 5 of the login reply.
        final ServerSocket bos = listen();
        final BlockingQueue<byte[]> clientReady = new LinkedBlockingQueue<byte[]>();
        serve(bos, new Conversation() {
            public void run(final DataInputStream in, final OutputStream out) throws IOException {
                // The server opens with a channel 1 FLAP holding the 4-byte version 1 and then
                // reads the client's channel 1 FLAP, whose TLVs start after that same 4-byte
                // version.
                writeFlap(out, 1, new byte[] {0, 0, 0, 1});
                final Map<Integer, byte[]> signOn = OscarSession.readTlvs(readFlap(in, 1), 4);
                assertArrayEquals(COOKIE, signOn.get(6));
                // offers generic, buddy, ICBM and the unknown 0x0066
                writeSnac(out, 1, 3, 0, new byte[] {0, 1, 0, 3, 0, 4, 0, 0x66});
                // The client must answer with family and version pairs for the families it knows,
                // in the order offered: 1 version 4, 3 version 1, 4 version 1. The unknown 0x0066
                // is dropped.
                final byte[] versions = readSnac(in, 1, 0x17);
                assertArrayEquals(new byte[] {0, 1, 0, 4, 0, 3, 0, 1, 0, 4, 0, 1}, versions);
                // The server echoes the client's list back as its versions answer (subtype 0x18),
                // under the request id it just read.
                writeSnac(out, 1, 0x18, lastReqid, versions);
                readSnac(in, 1, 6);
                // The rate reply carries only {0, 2}, and the client must acknowledge (subtype 8)
                // with the class ids 1 and 2.
                writeSnac(out, 1, 7, lastReqid, new byte[] {0, 2});
                assertArrayEquals(new byte[] {0, 1, 0, 2}, readSnac(in, 1, 8));
                // The client-ready payload is handed to the test thread through a queue, because
                // the checks on it run there.
                clientReady.add(readSnac(in, 1, 2));
            }
        });
        final ServerSocket auth = listen();
        serve(auth, new Conversation() {
            public void run(final DataInputStream in, final OutputStream out) throws IOException {
                writeFlap(out, 1, new byte[] {0, 0, 0, 1});
                // The client's opening channel 1 FLAP is read and not checked on this connection.
                readFlap(in, 1);
                // The key request (0x17/6) must name the user in TLV 1.
                final byte[] keyRequest = readSnac(in, 0x17, 6);
                assertEquals("Some Body", new String(OscarSession.readTlvs(keyRequest, 0).get(1), StandardCharsets.US_ASCII));
                final ByteArrayOutputStream key = new ByteArrayOutputStream();
                // The key reply is a 2-byte length followed by the key, here {0, 4} and then the
                // four key bytes.
                OscarSession.writeUShort(key, KEY.length);
                key.write(KEY, 0, KEY.length);
                writeSnac(out, 0x17, 7, lastReqid, key.toByteArray());

                // TLV 0x25 of the login request (0x17/2) must equal expectedHash, so any change in
                // the order or content of the hash steps fails here.
                final Map<Integer, byte[]> login = OscarSession.readTlvs(readSnac(in, 0x17, 2), 0);
                assertArrayEquals(expectedHash("secret"), login.get(0x25));
                final ByteArrayOutputStream answer = new ByteArrayOutputStream();
                // In the login reply, TLV 5 gives host:port of the sign-on server and TLV 6 gives
                // the cookie the client must present there.
                OscarSession.writeTlv(answer, 1, "Some Body");
                OscarSession.writeTlv(answer, 5, "127.0.0.1:" + bos.getLocalPort());
                OscarSession.writeTlv(answer, 6, COOKIE);
                writeSnac(out, 0x17, 3, lastReqid, answer.toByteArray());
            }
        });

        // The states must arrive in exactly this order. Each next call fails if no event comes
        // within 10 seconds.
        final BlockingQueue<StateEvent> states = startSession(auth, "secret");
        assertEquals(ConnectionState.AUTH_CONNECTING, next(states).getState());
        assertEquals(ConnectionState.AUTHORIZING, next(states).getState());
        assertEquals(ConnectionState.CONNECTING, next(states).getState());
        assertEquals(ConnectionState.SIGNING_ON, next(states).getState());
        assertEquals(ConnectionState.ONLINE, next(states).getState());
        final byte[] ready = clientReady.poll(10, TimeUnit.SECONDS);
        // Client ready has 8 bytes per negotiated family, so 3 families give 24 bytes. The
        // families 1, 3 and 4 start at offsets 0, 8 and 16, and the version 4 of family 1 sits at
        // offset 2.
        assertEquals(24, ready.length);
        assertEquals(1, OscarSession.readUShort(ready, 0));
        assertEquals(4, OscarSession.readUShort(ready, 2));
        assertEquals(3, OscarSession.readUShort(ready, 8));
        assertEquals(4, OscarSession.readUShort(ready, 16));
        // Failures inside the server scripts only become visible at this point.
        assertTrue(serverErrors.toString(), serverErrors.isEmpty());
    }

    @Test
    public void failsWithTheAuthorizersErrorCode() throws Exception {
        final ServerSocket auth = listen();
        serve(auth, new Conversation() {
            public void run(final DataInputStream in, final OutputStream out) throws IOException {
                writeFlap(out, 1, new byte[] {0, 0, 0, 1});
                readFlap(in, 1);
                readSnac(in, 0x17, 6);
                // The key reply holds a 1-byte key. The server never checks the resulting hash,
                // because the login is refused in any case.
                writeSnac(out, 0x17, 7, lastReqid, new byte[] {0, 1, 'k'});
                readSnac(in, 0x17, 2);
                final ByteArrayOutputStream answer = new ByteArrayOutputStream();
                OscarSession.writeTlv(answer, 1, "Some Body");
                // TLV 8 carries error code 5 in place of the address and cookie, which turns the
                // login into a failure.
                OscarSession.writeTlv(answer, 8, new byte[] {0, 5});
                writeSnac(out, 0x17, 3, lastReqid, answer.toByteArray());
            }
        });

        final BlockingQueue<StateEvent> states = startSession(auth, "wrong");
        StateEvent event;
        // Intermediate states are skipped. ONLINE also ends the loop, so a wrongly accepted login
        // fails the assertion below instead of timing out.
        do {
            event = next(states);
        } while (ConnectionState.FAILED != event.getState() && ConnectionState.ONLINE != event.getState());
        assertEquals(ConnectionState.FAILED, event.getState());
        final LoginFailureInfo info = (LoginFailureInfo) event.getStateInfo();
        // The failure info wraps an AuthFailure whose code is the value of TLV 8.
        assertEquals(5, ((AuthFailure) info.getFailure()).getErrorCode());
    }

    @Test
    public void icqPlainLoginSendsRoastedPasswordAndReadsTheChannel4Answer() throws Exception {
        final ServerSocket bos = listen();
        serve(bos, new Conversation() {
            public void run(final DataInputStream in, final OutputStream out) throws IOException {
                writeFlap(out, 1, new byte[] {0, 0, 0, 1});
                assertArrayEquals(COOKIE, OscarSession.readTlvs(readFlap(in, 1), 4).get(6));
                // Only families 1 and 0x15 are offered, and the client answers 1 version 4 and
                // 0x15 version 1.
                writeSnac(out, 1, 3, 0, new byte[] {0, 1, 0, 0x15});
                assertArrayEquals(new byte[] {0, 1, 0, 4, 0, 0x15, 0, 1}, readSnac(in, 1, 0x17));
                // An empty versions answer must not stop the sign-on.
                writeSnac(out, 1, 0x18, lastReqid, new byte[0]);
                readSnac(in, 1, 6);
                // With one rate class offered, the acknowledgement and client ready are read but
                // not checked.
                writeSnac(out, 1, 7, lastReqid, new byte[] {0, 1});
                readSnac(in, 1, 8);
                readSnac(in, 1, 2);
            }
        });
        final ServerSocket auth = listen();
        serve(auth, new Conversation() {
            public void run(final DataInputStream in, final OutputStream out) throws IOException {
                writeFlap(out, 1, new byte[] {0, 0, 0, 1});
                // Here the login travels inside the client's channel 1 FLAP itself, with no SNAC
                // key exchange: TLV 1 holds the UIN and TLV 2 the roasted password.
                final Map<Integer, byte[]> login = OscarSession.readTlvs(readFlap(in, 1), 4);
                assertEquals("123456", new String(login.get(1), StandardCharsets.US_ASCII));
                // "ab" XORed with the first two bytes of the roast table
                assertArrayEquals(new byte[] {(byte) ('a' ^ 0xf3), (byte) ('b' ^ 0x26)}, login.get(2));
                final ByteArrayOutputStream answer = new ByteArrayOutputStream();
                OscarSession.writeTlv(answer, 1, "123456");
                OscarSession.writeTlv(answer, 5, "127.0.0.1:" + bos.getLocalPort());
                OscarSession.writeTlv(answer, 6, COOKIE);
                // The login answer comes as a channel 4 FLAP, not as a SNAC.
                writeFlap(out, 4, answer.toByteArray());
            }
        });

        final LoginProperties login = new LoginProperties(new ScreenName("123456"), "ab",
                new PropertiesConnection("127.0.0.1", auth.getLocalPort(), 5000), 5000L);
        // The session is built by hand rather than through startSession because it uses the ICQ
        // client version and passes true where startSession passes false.
        session = new OscarSession(login, ClientVersion.create("", ClientVersion.ICQ), Locale.US, true, null);
        final BlockingQueue<StateEvent> states = new LinkedBlockingQueue<StateEvent>();
        session.addStateListener(new StateListener() {
            public void stateChanged(final StateEvent event) {
                states.add(event);
            }
        });
        session.connect();
        StateEvent event;
        do {
            event = next(states);
        } while (ConnectionState.FAILED != event.getState() && ConnectionState.ONLINE != event.getState());
        // serverErrors is used as the failure message, so a script failure shows its own cause
        // rather than just a wrong state.
        assertEquals(serverErrors.toString(), ConnectionState.ONLINE, event.getState());
        // The own UIN is taken from the numeric screen name.
        assertEquals(123456L, session.getOwnUin());
    }

    // ---- helpers ----

    private interface Conversation {
        /**
         * Runs one server side on a server thread. Any Throwable it raises, assertion errors
         * included, ends up in serverErrors.
         */
        void run(DataInputStream in, OutputStream out) throws IOException;
    }

    /**
     * readSnac stores the request id of each SNAC it reads, and the following writeSnac in the
     * same script sends it back. Only the server thread of the running conversation uses it.
     */
    private long lastReqid;

    /**
     * The listener is registered before connect so that the first state change is not missed.
     */
    private BlockingQueue<StateEvent> startSession(final ServerSocket auth, final String password) {
        final LoginProperties login = new LoginProperties(new ScreenName("Some Body"), password,
                new PropertiesConnection("127.0.0.1", auth.getLocalPort(), 5000), 5000L);
        session = new OscarSession(login, ClientVersion.create("", ClientVersion.AIM), Locale.US, false, null);
        final BlockingQueue<StateEvent> states = new LinkedBlockingQueue<StateEvent>();
        session.addStateListener(new StateListener() {
            public void stateChanged(final StateEvent event) {
                states.add(event);
            }
        });
        session.connect();
        return states;
    }

    /**
     * Waits at most 10 seconds; a missing event fails with the server errors collected so far.
     */
    private StateEvent next(final BlockingQueue<StateEvent> states) throws InterruptedException {
        final StateEvent event = states.poll(10, TimeUnit.SECONDS);
        assertTrue("no state change; server errors: " + serverErrors, null != event);
        return event;
    }

    private ServerSocket listen() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        servers.add(server);
        return server;
    }

    /**
     * Accepts exactly one connection and runs the script on it. The socket is then kept open for
     * 500 ms, so the client is not cut off while it still handles the last frames.
     */
    private void serve(final ServerSocket server, final Conversation conversation) {
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try (Socket socket = server.accept()) {
                    conversation.run(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
                    Thread.sleep(500);
                } catch (Throwable e) {
                    synchronized (serverErrors) {
                        serverErrors.add(e);
                    }
                }
            }
        }, "flap-server");
        // A daemon thread cannot keep the JVM alive if its server stays blocked in accept.
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] expectedHash(final String password) throws IOException {
        try {
            return md5Hash(password);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Computes MD5 over the key, then the MD5 of the password, then a fixed client string.
     */
    private static byte[] md5Hash(final String password) throws java.security.NoSuchAlgorithmException {
        final byte[] passwordHash = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.US_ASCII));
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(KEY);
        digest.update(passwordHash);
        digest.update("AOL Instant Messenger (SM)".getBytes(StandardCharsets.US_ASCII));
        return digest.digest();
    }

    /**
     * The FLAP header is 6 bytes: the 0x2a marker, the channel, a 2-byte sequence (always 0 here)
     * and the 2-byte payload length. A 4-byte payload therefore makes a 10-byte frame.
     */
    private static void writeFlap(final OutputStream out, final int channel, final byte[] data) throws IOException {
        final ByteArrayOutputStream flap = new ByteArrayOutputStream();
        flap.write(0x2a);
        flap.write(channel);
        OscarSession.writeUShort(flap, 0);
        OscarSession.writeUShort(flap, data.length);
        flap.write(data, 0, data.length);
        out.write(flap.toByteArray());
        out.flush();
    }

    private static byte[] readFlap(final DataInputStream in, final int channel) throws IOException {
        assertEquals(0x2a, in.readUnsignedByte());
        assertEquals(channel, in.readUnsignedByte());
        // The client's sequence number is read and ignored.
        in.readUnsignedShort();
        final byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return data;
    }

    /**
     * The 10-byte SNAC header holds family, subtype, flags 0 and a 4-byte request id, and it is
     * always sent on FLAP channel 2.
     */
    private static void writeSnac(final OutputStream out, final int family, final int subtype, final long reqid, final byte[] data) throws IOException {
        final ByteArrayOutputStream snac = new ByteArrayOutputStream();
        OscarSession.writeUShort(snac, family);
        OscarSession.writeUShort(snac, subtype);
        OscarSession.writeUShort(snac, 0);
        OscarSession.writeUInt(snac, reqid);
        snac.write(data, 0, data.length);
        writeFlap(out, 2, snac.toByteArray());
    }

    private byte[] readSnac(final DataInputStream in, final int family, final int subtype) throws IOException {
        final byte[] flap = readFlap(in, 2);
        assertEquals(family, OscarSession.readUShort(flap, 0));
        assertEquals(subtype, OscarSession.readUShort(flap, 2));
        // The request id is rebuilt from header bytes 6 to 9, with the high 16 bits first. The
        // flags at offset 4 are not checked.
        lastReqid = ((long) OscarSession.readUShort(flap, 6) << 16) | OscarSession.readUShort(flap, 8);
        // The payload is everything after the 10-byte SNAC header.
        final byte[] data = new byte[flap.length - 10];
        System.arraycopy(flap, 10, data, 0, data.length);
        return data;
    }
}
