/*
 * Exercises a framed packet session against a loopback server thread that reads two
 * length-prefixed frames and then answers in a fixed pattern: two replies packed into one write,
 * then a third reply split over two writes with a pause between. exchange() drives one session
 * from FactorySession through connect, two writes, three received packets and a close, and checks
 * the order of the handler callbacks recorded by Recorder. The server thread and the test thread
 * share the listening socket and the serverGot queue. The nested Proxies class runs loopback HTTP
 * and SOCKS5 proxies. Each proxy accepts on one thread and serves each client on its own daemon
 * thread, recording the first line of each request.
 */
package com.zalrelix.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrelix.comm.common.ByteBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A packet session from FactorySession with length-prefixed frames, against a loopback server
 * that answers each frame in upper case, directly and through an HTTP CONNECT proxy.
 */
public class CommFramedSessionTest {
    /**
     * Bound anew for each test in startServer on an ephemeral loopback port, and closed in
     * stopServer.
     */
    private ServerSocket server;
    /**
     * Filled by the server thread with each decoded frame text, or with a single "server error"
     * entry; the test reads it with timed polls.
     */
    private final BlockingQueue<String> serverGot = new LinkedBlockingQueue<String>();

    /** A frame: 2-byte length, then the text. */
    static final class Frame implements IPacketIn, IPacketOutRaw {
        final String text;

        Frame(String text) {
            this.text = text;
        }

        /**
         * Encodes the UTF-8 byte count as a big-endian two-byte header before the text; for
         * example "first" becomes {0, 5, 'f', 'i', 'r', 's', 't'}.
         */
        public byte[] getData() {
            byte[] t = text.getBytes(StandardCharsets.UTF_8);
            byte[] d = new byte[t.length + 2];
            d[0] = (byte) (t.length >> 8);
            // The cast keeps only the low eight bits of the length, which form the second header
            // byte.
            d[1] = (byte) t.length;
            System.arraycopy(t, 0, d, 2, t.length);
            return d;
        }
    }

    static final class FrameDecoder implements IDecoderPacket {
        /**
         * Returns null while the buffered bytes do not yet hold a whole frame. For example, after
         * only the first 5 bytes of the "split frame" reply arrive, the header gives a length of
         * 11 but only 3 text bytes remain, so this returns null.
         */
        public IPacketIn receiveData(ByteBuffer data) {
            if (data.remaining() < 2) {
                return null;
            }
            // Masking each byte with 0xff stops sign extension, so header bytes 0x01 0x00 give a
            // length of 256 rather than a negative value.
            int len = ((data.get() & 0xff) << 8) | (data.get() & 0xff);
            if (data.remaining() < len) {
                return null;
            }
            byte[] t = new byte[len];
            data.get(t);
            return new Frame(new String(t, StandardCharsets.UTF_8));
        }
    }

    /**
     * Turns each handler callback into a string on a queue, so the test thread can assert the
     * order in which the session thread made the calls.
     */
    static final class Recorder implements IHandlerPacket {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        public void createSession(ISessionSimple session) {
            events.add("created");
        }

        public void openSession(ISessionSimple session) {
            events.add("opened");
        }

        public void closeSession(ISessionSimple session) {
            events.add("closed");
        }

        public void receivePacket(ISessionSimple session, IPacketIn packet) {
            events.add("packet:" + ((Frame) packet).text);
        }

        public void caughtException(ISessionSimple session, Throwable ex) {
            events.add("error:" + ex);
        }

        /**
         * Waits up to five seconds and yields "timeout" instead of null, so a missing event shows
         * up as a readable assertion mismatch.
         */
        String next() throws InterruptedException {
            String e = events.poll(5, TimeUnit.SECONDS);
            return null == e ? "timeout" : e;
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; exchange() reads it back with getLocalPort.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // Accepts only one connection, so each test makes a single session or proxied
                    // connection to this server.
                    Socket s = server.accept();
                    // A ten-second read timeout ends the thread if the client stops sending, and
                    // the failure is recorded in serverGot.
                    s.setSoTimeout(10000);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    String first = null;
                    // Both client frames must arrive before any reply is sent, so exchange() has
                    // to write twice before it waits for packets.
                    for (int i = 0; i < 2; i++) {
                        byte[] t = new byte[in.readUnsignedShort()];
                        in.readFully(t);
                        String text = new String(t, StandardCharsets.UTF_8);
                        // Keeps only the first text; "first" later comes back as "FIRST".
                        first = null == first ? text : first;
                        serverGot.add(text);
                    }
                    // both answers in one write, then one answer split over two writes
                    byte[] a = new Frame(first.toUpperCase()).getData();
                    byte[] b = new Frame("SECOND").getData();
                    // Packing both frames into one buffer makes the decoder yield two packets from
                    // bytes that arrive together.
                    byte[] both = new byte[a.length + b.length];
                    System.arraycopy(a, 0, both, 0, a.length);
                    System.arraycopy(b, 0, both, a.length, b.length);
                    out.write(both);
                    out.flush();
                    byte[] c = new Frame("split frame").getData();
                    // Sends the two header bytes plus three text bytes, then pauses, so the client
                    // most likely sees an incomplete frame before the rest arrives.
                    out.write(c, 0, 5);
                    out.flush();
                    Thread.sleep(200);
                    out.write(c, 5, c.length - 5);
                    out.flush();
                    // the client closes first
                    in.read();
                    // This runs only after the read above returns, which happens when the client's
                    // close ends the stream.
                    s.close();
                } catch (Exception e) {
                    // Any failure, including the read timeout, is queued in place of the expected
                    // text, so the test's poll reports it.
                    serverGot.add("server error: " + e);
                }
            }
        });
        // A daemon thread does not keep the JVM alive if a test leaves it blocked.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stopServer() throws IOException {
        // Closing the listener makes any accept that is still waiting throw, and that exception is
        // recorded in serverGot.
        server.close();
    }

    /**
     * A null proxy connects directly; otherwise the same exchange runs through the given proxy.
     */
    private void exchange(ProxyEx proxy) throws Exception {
        Recorder h = new Recorder();
        ISessionSimple session = FactorySession.create(new FrameDecoder(), h,
            new PropertiesConnection("127.0.0.1", server.getLocalPort(), 5000, proxy));
        // The handler must then see "created" followed by "opened", in that order, before any data
        // moves.
        session.connect();
        assertEquals("created", h.next());
        assertEquals("opened", h.next());
        assertTrue(session.isConnected());

        // The plain writeBlock is used here, and the second write uses the overload with a
        // timeout, whose true result is asserted.
        session.writeBlock(new Frame("first"));
        assertTrue(session.writeBlock(new Frame("again"), 5000));
        // The server queues the frames in the order it read them, which confirms that the two
        // writes arrived in sequence.
        assertEquals("first", serverGot.poll(5, TimeUnit.SECONDS));
        assertEquals("again", serverGot.poll(5, TimeUnit.SECONDS));

        // Packets arrive in the server's write order: FIRST and SECOND from the packed write, then
        // the split frame once both halves have come in.
        assertEquals("packet:FIRST", h.next());
        assertEquals("packet:SECOND", h.next());
        assertEquals("packet:split frame", h.next());

        // Closing makes the server's pending read return, and the handler must report "closed"
        // after the connection is gone.
        session.closeBlock();
        assertEquals("closed", h.next());
        assertFalse(session.isConnected());
    }

    @Test(timeout = 20000)
    public void framesDirect() throws Exception {
        exchange(null);
    }

    /**
     * A refused connection fails connect() with the cause, and the session stays unconnected.
     */
    @Test(timeout = 20000)
    public void refusedConnectThrows() throws Exception {
        // Binding and then closing a socket yields a port with nothing listening, so the connect
        // attempt below is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int deadPort = closed.getLocalPort();
        closed.close();
        ISessionSimple session = FactorySession.create(new FrameDecoder(), new Recorder(),
            new PropertiesConnection("127.0.0.1", deadPort, 5000, null));
        try {
            session.connect();
            fail("connected to a closed port");
        } catch (java.net.ConnectException e) {
            // The exception message must name the target port as ":port".
            assertTrue(e.getMessage(), e.getMessage().contains(":" + deadPort));
        }
        assertFalse(session.isConnected());
    }

    @Test(timeout = 20000)
    public void framesThroughHttpConnectProxy() throws Exception {
        Proxies.Proxy proxy = Proxies.startHttpProxy();
        try {
            exchange(new ProxyEx(ProxyEx.Type.HTTP, "127.0.0.1", proxy.getPort()));
            // The recorded request line shows that the session tunnelled through the proxy to the
            // server's host and port.
            assertEquals("CONNECT 127.0.0.1:" + server.getLocalPort() + " HTTP/1.1", proxy.lastCommand);
        } finally {
            proxy.close();
        }
    }

    /** The blocking SOCKS socket reads the whole reply of a proxy that names its bound address, then only the target's bytes. */
    @Test(timeout = 20000)
    public void blockingSocketThroughSocks5ProxyNamingItsAddress() throws Exception {
        // With boundByName the success reply carries the 9-byte name "localhost" instead of 4
        // address bytes, so the client socket must size its read from the address type.
        Proxies.Proxy proxy = Proxies.startSocks5Proxy(true);
        Socket s = new ProxySocket(new ProxyEx(ProxyEx.Type.SOCKS, "127.0.0.1", proxy.getPort()));
        try {
            s.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 5000);
            // Two frames are needed because the server answers only after reading two.
            s.getOutputStream().write(new Frame("one").getData());
            s.getOutputStream().write(new Frame("two").getData());
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] t = new byte[in.readUnsignedShort()];
            in.readFully(t);
            // Only the first reply is read; it is the upper-cased first frame, so "one" becomes
            // "ONE".
            assertEquals("ONE", new String(t, StandardCharsets.UTF_8));
        } finally {
            s.close();
            proxy.close();
        }
    }

    /**
     * Loopback proxies for the comm tests: an HTTP proxy (CONNECT tunnels and absolute-URI
     * forwarding) and a SOCKS5 proxy without log-on. Each counts the connections it relayed.
     */
    public static final class Proxies {
        private Proxies() {
        }

        /**
         * A proxy listening on 127.0.0.1 until closed.
         */
        public abstract static class Proxy implements Closeable {
            private final ServerSocket server;
            /**
             * Incremented once for each target connection the proxy opens.
             */
            public final AtomicInteger relayed = new AtomicInteger();
            /** The first line of the last request or command, for checks. */
            public volatile String lastCommand;
            /** The first line of every request or command. */
            public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

            /**
             * Starts the accept loop. The loop ends when close() shuts the listener, because
             * accept then throws and the thread returns.
             */
            Proxy() throws IOException {
                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        while (!server.isClosed()) {
                            try {
                                final Socket s = server.accept();
                                s.setSoTimeout(10000);
                                Thread h = new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            // Each client is served on its own daemon thread, so
                                            // several connections proceed at once; an IOException
                                            // closes only that client's socket.
                                            serve(s);
                                        } catch (IOException e) {
                                            Proxies.close(s);
                                        }
                                    }
                                });
                                h.setDaemon(true);
                                h.start();
                            } catch (IOException e) {
                                return;
                            }
                        }
                    }
                });
                t.setDaemon(true);
                t.start();
            }

            public int getPort() {
                return server.getLocalPort();
            }

            public void close() throws IOException {
                server.close();
            }

            abstract void serve(Socket client) throws IOException;
        }

        public static Proxy startHttpProxy() throws IOException {
            return new Proxy() {
                void serve(Socket client) throws IOException {
                    InputStream in = client.getInputStream();
                    String requestLine = readLine(in);
                    lastCommand = requestLine;
                    commands.add(requestLine);
                    String[] parts = requestLine.split(" ");
                    StringBuilder head = new StringBuilder();
                    // Header lines are collected until the blank line; readLine has already
                    // stripped the CR from each.
                    for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                        head.append(line).append("\r\n");
                    }
                    if ("CONNECT".equals(parts[0])) {
                        String[] hp = parts[1].split(":");
                        Socket target = new Socket(hp[0], Integer.parseInt(hp[1]));
                        relayed.incrementAndGet();
                        // The 200 reply tells the client the tunnel is open, and after it bytes
                        // are relayed unchanged in both directions.
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        pipe(client, target);
                    } else {
                        // forwarding: each request is sent on with its path only; answers flow back
                        URL url = new URL(parts[1]);
                        final Socket target = new Socket(url.getHost(), url.getPort());
                        target.setSoTimeout(10000);
                        relayed.incrementAndGet();
                        final Socket from = client;
                        // Replies from the target are copied back to the client on a separate
                        // thread while this thread forwards requests.
                        Thread back = new Thread(new Runnable() {
                            public void run() {
                                copy(target, from);
                            }
                        });
                        back.setDaemon(true);
                        back.start();
                        OutputStream out = target.getOutputStream();
                        try {
                            for (;;) {
                                URL u = new URL(parts[1]);
                                // getFile() gives the path with its query, for example "/a?b"; the
                                // collected headers are sent on unchanged.
                                out.write((parts[0] + ' ' + u.getFile() + ' ' + parts[2] + "\r\n" + head + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                                int length = 0;
                                for (String h : head.toString().split("\r\n")) {
                                    // The match ignores case, and substring(15) skips the 15
                                    // characters of "content-length:". With no such header the
                                    // body length stays 0.
                                    if (h.toLowerCase().startsWith("content-length:")) {
                                        length = Integer.parseInt(h.substring(15).trim());
                                    }
                                }
                                byte[] body = new byte[length];
                                // Reads exactly the declared number of body bytes before the next
                                // request line is parsed.
                                new DataInputStream(in).readFully(body);
                                out.write(body);
                                out.flush();
                                // The next request on the same client connection is read here. The
                                // loop ends only by an exception, such as readLine reaching end of
                                // stream, and the finally block then closes both sockets.
                                requestLine = readLine(in);
                                lastCommand = requestLine;
                                commands.add(requestLine);
                                parts = requestLine.split(" ");
                                head.setLength(0);
                                for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                                    head.append(line).append("\r\n");
                                }
                            }
                        } finally {
                            Proxies.close(target);
                            Proxies.close(client);
                        }
                    }
                }
            };
        }

        public static Proxy startSocks5Proxy() throws IOException {
            return startSocks5Proxy(false);
        }

        /** With boundByName the success reply names the bound address as a domain ("localhost"). */
        public static Proxy startSocks5Proxy(final boolean boundByName) throws IOException {
            return new Proxy() {
                void serve(Socket client) throws IOException {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    OutputStream out = client.getOutputStream();
                    if (in.readUnsignedByte() != 5) {
                        throw new IOException("not SOCKS5");
                    }
                    // The greeting lists n methods; the proxy accepts only if method 0 (no
                    // authentication) is among them.
                    int n = in.readUnsignedByte();
                    boolean noAuth = false;
                    for (int i = 0; i < n; i++) {
                        noAuth |= in.readUnsignedByte() == 0;
                    }
                    // Replies with version 5 and either method 0 or 0xff; a refusal is sent before
                    // the connection is dropped.
                    out.write(new byte[] { 5, (byte) (noAuth ? 0 : 0xff) });
                    if (!noAuth) {
                        throw new IOException("no acceptable method");
                    }
                    // Only version 5 with command 1 (CONNECT) is served.
                    if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 1) {
                        throw new IOException("not a CONNECT");
                    }
                    // Skips the reserved byte.
                    in.readUnsignedByte();
                    // Address type 1 means 4 IPv4 bytes and 3 means a length-prefixed name; any
                    // other type is read as 16 IPv6 bytes.
                    int atyp = in.readUnsignedByte();
                    String host;
                    if (atyp == 1) {
                        byte[] a = new byte[4];
                        in.readFully(a);
                        host = InetAddress.getByAddress(a).getHostAddress();
                    } else if (atyp == 3) {
                        byte[] a = new byte[in.readUnsignedByte()];
                        in.readFully(a);
                        host = new String(a, StandardCharsets.ISO_8859_1);
                    } else {
                        byte[] a = new byte[16];
                        in.readFully(a);
                        host = InetAddress.getByAddress(a).getHostAddress();
                    }
                    // The port is big-endian; the reply below echoes it back with the same byte
                    // order.
                    int port = in.readUnsignedShort();
                    lastCommand = "CONNECT " + host + ':' + port;
                    commands.add(lastCommand);
                    Socket target = new Socket();
                    target.connect(new InetSocketAddress(host, port), 5000);
                    relayed.incrementAndGet();
                    // A success reply is version 5, reply code 0, reserved 0, then the address
                    // type and address followed by the port. The domain form uses type 3, a length
                    // of 9 and the 9 characters of "localhost".
                    out.write(boundByName ? new byte[] { 5, 0, 0, 3, 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', (byte) (port >> 8), (byte) port }
                        : new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port });
                    pipe(client, target);
                }
            };
        }

        /**
         * Reads one byte at a time so that nothing past the LF is consumed, leaving request bodies
         * and tunnelled bytes in the stream. A CR is dropped, and a final line without an LF is
         * still returned. Only end of stream with no bytes read throws.
         */
        static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                if (c != '\r') {
                    b.write(c);
                }
            }
            if (c < 0 && b.size() == 0) {
                throw new IOException("end of stream");
            }
            return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
        }

        /**
         * Copies both ways until either side closes.
         */
        static void pipe(final Socket a, final Socket b) throws IOException {
            // The reverse direction runs on a daemon thread while the caller's thread copies
            // forward. Since copy closes both sockets when either side ends, the other direction's
            // read then fails and stops too.
            b.setSoTimeout(10000);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    copy(b, a);
                }
            });
            t.setDaemon(true);
            t.start();
            copy(a, b);
        }

        /**
         * Flushes after every chunk so relayed bytes are not held back, and returns quietly when
         * either side fails.
         */
        private static void copy(Socket from, Socket to) {
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // one side went away
            } finally {
                close(from);
                close(to);
            }
        }

        /**
         * Closes the socket and ignores any IOException the close throws.
         */
        static void close(Socket s) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
