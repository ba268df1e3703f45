/*
 * Runs the FactoryHttp client against controlled peers. Before each test, a JDK HttpServer starts
 * on a free loopback port with three contexts: one echoes the request, one redirects and one
 * streams a chunked body. It is stopped after each test. Some tests replace it with raw
 * ServerSocket peers that stay silent or answer in pieces, with HTTP or SOCKS5 relays from a
 * helper class, or with the project's own server. Each test creates its own client through
 * createClient and closes it in a finally block.
 */
package com.zalrelix.comm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalrelix.comm.CommFramedSessionTest.Proxies;
import com.zalrelix.comm.ConnectionManager;
import com.zalrelix.comm.PeerInfo;
import com.zalrelix.comm.SslSettings;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.comm.http.content.IHttpContentInSimple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GET and POST through FactoryHttp's default client against a loopback server, directly, through
 * an HTTP proxy and through a SOCKS5 proxy.
 */
public class CommFactoryHttpTest {
    /**
     * A new server is made for every test, and the port field is read back from it after it
     * starts.
     */
    private HttpServer server;
    private int port;

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the operating system pick a free port. A backlog of 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                // Reads the request body to its end so a POST body can be echoed. For a GET the
                // body is empty and the reply ends in "[]".
                while ((n = in.read(b)) >= 0) {
                    body.write(b, 0, n);
                }
                // For example, the POST in getAndPost produces "POST /echo [hello comm]". The URI
                // keeps its query, so the GET produces "GET /echo?x=1 []".
                String reply = ex.getRequestMethod() + ' ' + ex.getRequestURI() + " [" + body.toString("UTF-8") + ']';
                byte[] r = reply.getBytes(StandardCharsets.UTF_8);
                // getAndPost reads the value 42 back from the client's parsed cookies.
                ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
                // Giving the real length sends a Content-Length header, so the client can read the
                // body on a connection that stays open.
                ex.sendResponseHeaders(200, r.length);
                OutputStream os = ex.getResponseBody();
                os.write(r);
                os.close();
            }
        });
        server.createContext("/moved", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().add("Location", "/chunked");
                // A length of -1 sends no body. The relative Location points the client to the
                // chunked context on the same host.
                ex.sendResponseHeaders(302, -1);
                ex.close();
            }
        });
        server.createContext("/chunked", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A length of 0 makes HttpServer use chunked transfer encoding. Each flush then
                // pushes one chunk, and the client must join them into "part0;part1;part2;".
                ex.sendResponseHeaders(200, 0);
                OutputStream os = ex.getResponseBody();
                for (int i = 0; i < 3; i++) {
                    os.write(("part" + i + ';').getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }
                os.close();
            }
        });
        server.start();
        // The actual port is known only after binding to port 0.
        port = server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String body(IHttpResponseClient response) {
        // Assumes the response content is an IHttpContentInSimple; any other content type fails
        // with a ClassCastException. The bytes are decoded as UTF-8.
        return new String(((IHttpContentInSimple) response.getContentIn()).getAsBytes(), StandardCharsets.UTF_8);
    }

    // a GET and then a POST on the same client, so the second request goes over the kept connection
    private void getAndPost(ProxyEx proxy) throws Exception {
        // A null proxy connects directly. Otherwise the client goes through the given HTTP or
        // SOCKS proxy.
        IHttpClient client = FactoryHttp.createClient(new PropertiesConnection("127.0.0.1", port, 5000, proxy));
        try {
            IHttpRequestClient get = FactoryHttp.createRequest("GET", client.createUrl("/echo?x=1"));
            get.setTimeOut(5000);
            IHttpResponseClient r1 = client.execute(get);
            assertEquals(200, r1.getStatusCode());
            assertEquals("GET /echo?x=1 []", body(r1));
            // The first cookie on the response comes from the "sid=42" Set-Cookie header.
            assertEquals("42", r1.getCookies().iterator().next().getValue());

            IHttpRequestClient post = FactoryHttp.createRequest("POST", client.createUrl("/echo"));
            post.setTimeOut(5000);
            post.setContentOut(new HttpContentOutSimple("hello comm".getBytes(StandardCharsets.UTF_8)));
            IHttpResponseClient r2 = client.execute(post);
            assertEquals(200, r2.getStatusCode());
            assertEquals("POST /echo [hello comm]", body(r2));
        } finally {
            // The connection is closed in finally, so it does not outlive the test even when an
            // assertion fails.
            client.closeConnection();
        }
    }

    @Test(timeout = 20000)
    public void getAndPostDirect() throws Exception {
        getAndPost(null);
    }

    /** A host name that does not resolve fails every request of the client, not only the first. */
    @Test(timeout = 20000)
    public void unresolvableHostFailsEveryRequest() throws Exception {
        // The .invalid top-level domain is reserved and never resolves, so every lookup fails.
        IHttpClient client = FactoryHttp.createClient(new PropertiesConnection("nohost.invalid", port, 5000, null));
        try {
            // Two rounds check that the first failure does not leave the client in a state where
            // later requests hang or succeed.
            for (int i = 0; i < 2; i++) {
                IHttpRequestClient get = FactoryHttp.createRequest("GET", client.createUrl("/echo"));
                get.setTimeOut(5000);
                try {
                    // Only an IOException counts as the expected failure. Any other exception
                    // fails the test.
                    client.execute(get);
                    fail("request " + i + " to an unresolvable host succeeded");
                } catch (IOException expected) {
                }
            }
        } finally {
            client.closeConnection();
        }
    }

    /**
     * A redirection on the same host is followed on the same connection, and a chunked body is
     * put together.
     */
    @Test(timeout = 20000)
    public void followsRedirectToChunkedBody() throws Exception {
        IHttpClient client = FactoryHttp.createClient(new PropertiesConnection("127.0.0.1", port, 5000, null));
        try {
            IHttpRequestClient get = FactoryHttp.createRequest("GET", client.createUrl("/moved"));
            get.setTimeOut(5000);
            IHttpResponseClient r = client.execute(get);
            assertEquals(200, r.getStatusCode());
            assertEquals("/chunked", r.getUrl().getPath());
            assertEquals("part0;part1;part2;", body(r));
        } finally {
            client.closeConnection();
        }
    }

    /** A server that takes the request and never answers fails it after the request's time-out. */
    @Test(timeout = 20000)
    public void silentServerTimesOut() throws Exception {
        // This socket is never accepted or read. The kernel still completes the connection, so the
        // client sends its request and then gets no reply.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        IHttpClient client = FactoryHttp.createClient(new PropertiesConnection("127.0.0.1", silent.getLocalPort(), 5000, null));
        try {
            IHttpRequestClient get = FactoryHttp.createRequest("GET", client.createUrl("/"));
            // 1500 ms is well under the test's 20000 ms limit, so the request's own time-out is
            // what ends the wait.
            get.setTimeOut(1500);
            client.execute(get);
            fail("a silent server answered");
        } catch (IOException e) {
            // the read time-out
        } finally {
            client.closeConnection();
            silent.close();
        }
    }

    /** A status line that comes in two reads, the first without its line end, is waited for. */
    @Test(timeout = 20000)
    public void statusLineInTwoReadsIsWaitedFor() throws Exception {
        // Stands in for a server that answers in two parts.
        final ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread answer = new Thread() {
            public void run() {
                try {
                    Socket s = slow.accept();
                    // Reads once to take the request without parsing it, which assumes the request
                    // fits in one read.
                    s.getInputStream().read(new byte[4096]);
                    OutputStream os = s.getOutputStream();
                    // Sends the status line without its CRLF, then pauses 300 ms. The client's
                    // first read therefore sees a status line that is not finished.
                    os.write("HTTP/1.1 200 OK".getBytes(StandardCharsets.ISO_8859_1));
                    os.flush();
                    Thread.sleep(300);
                    // The rest gives the line end, a Content-Length of 2 and the body "ok".
                    os.write("\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
                    os.flush();
                    // The socket stays open for another second, so the body must be ended by its
                    // length and not by the connection closing.
                    Thread.sleep(1000);
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        answer.start();
        IHttpClient client = FactoryHttp.createClient(new PropertiesConnection("127.0.0.1", slow.getLocalPort(), 5000, null));
        try {
            IHttpRequestClient get = FactoryHttp.createRequest("GET", client.createUrl("/"));
            get.setTimeOut(5000);
            IHttpResponseClient r = client.execute(get);
            assertEquals(200, r.getStatusCode());
            assertEquals("ok", body(r));
        } finally {
            client.closeConnection();
            slow.close();
        }
    }

    @Test(timeout = 20000)
    public void getAndPostThroughHttpProxy() throws Exception {
        Proxies.Proxy proxy = Proxies.startHttpProxy();
        try {
            getAndPost(new ProxyEx(ProxyEx.Type.HTTP, "127.0.0.1", proxy.getPort()));
            // The helper's relayed count must be 1, and both request lines must reach it in
            // absolute-URI form, which is the form an HTTP proxy receives.
            assertEquals(1, proxy.relayed.get());
            assertEquals("[GET http://127.0.0.1:" + port + "/echo?x=1 HTTP/1.1, POST http://127.0.0.1:" + port + "/echo HTTP/1.1]",
                proxy.commands.toString());
        } finally {
            proxy.close();
        }
    }

    @Test(timeout = 20000)
    public void getAndPostThroughSocks5Proxy() throws Exception {
        Proxies.Proxy proxy = Proxies.startSocks5Proxy();
        try {
            getAndPost(new ProxyEx(ProxyEx.Type.SOCKS, "127.0.0.1", proxy.getPort()));
            // The SOCKS5 relay must have been asked to connect to the echo server's loopback
            // address and port.
            assertEquals("CONNECT 127.0.0.1:" + port, proxy.lastCommand);
        } finally {
            proxy.close();
        }
    }

    /**
     * The project's own HTTP server from FactoryHttp answers a GET and a POST of the client, and
     * a chunked POST (as curl sends it with Transfer-Encoding: chunked) reaches it whole.
     */
    @Test(timeout = 20000)
    public void serverAnswersGetAndPost() throws Exception {
        // The probe socket takes a free port and is closed right away, so the project's server can
        // bind that port.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int serverPort = probe.getLocalPort();
        probe.close();
        ConnectionManager httpServer = FactoryHttp.createHttpServer(new SslSettings(serverPort, "127.0.0.1", 5000, null),
            new HttpClientListener() {
                public void onSessionOpened(PeerInfo peerInfo) {
                }

                public void onMessageReceived(PeerInfo peerInfo, IHttpRequestClient request) {
                }

                public boolean onExceptionCaught(PeerInfo peerInfo, Throwable t) {
                    return true;
                }

                public boolean onMessageCompleted(PeerInfo peerInfo, IHttpRequestClient request, IHttpResponseMessage response) {
                    // A GET carries no body, so the content bytes can be null and are shown as an
                    // empty pair of brackets.
                    byte[] in = ((IHttpContentInSimple) request.getContentIn()).getAsBytes();
                    // getFile keeps the query, so the GET is answered as "served GET /page?a=b
                    // []".
                    String reply = "served " + request.getMethod() + ' ' + request.getUrl().getFile() + " ["
                        + (null == in ? "" : new String(in, StandardCharsets.UTF_8)) + ']';
                    response.setStatusCode(200);
                    response.setContentOut(new HttpContentOutSimple(reply.getBytes(StandardCharsets.UTF_8)));
                    return true;
                }

                public void onSessionClosed(PeerInfo peerInfo) {
                }
            });
        httpServer.start();
        IHttpClient client = FactoryHttp.createClient(new PropertiesConnection("127.0.0.1", serverPort, 5000, null));
        try {
            IHttpRequestClient get = FactoryHttp.createRequest("GET", client.createUrl("/page?a=b"));
            get.setTimeOut(5000);
            IHttpResponseClient r1 = client.execute(get);
            assertEquals(200, r1.getStatusCode());
            assertEquals("served GET /page?a=b []", body(r1));

            IHttpRequestClient post = FactoryHttp.createRequest("POST", client.createUrl("/form"));
            post.setTimeOut(5000);
            post.setContentOut(new HttpContentOutSimple("a=1&b=2".getBytes(StandardCharsets.UTF_8)));
            IHttpResponseClient r2 = client.execute(post);
            assertEquals("served POST /form [a=1&b=2]", body(r2));
            // A single session on the server shows that the GET and the POST shared one kept
            // connection.
            assertEquals(1, httpServer.getSessions().size());

            // A raw socket sends a chunked POST of the kind curl sends. Its chunks are "hello" (5
            // bytes) and " world" (6 bytes), followed by the closing 0-length chunk, and the
            // server must join them into "hello world".
            Socket raw = new Socket("127.0.0.1", serverPort);
            try {
                raw.setSoTimeout(5000);
                raw.getOutputStream().write(("POST /up HTTP/1.1\r\nHost: 127.0.0.1\r\nTransfer-Encoding: chunked\r\n\r\n"
                    + "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                StringBuilder reply = new StringBuilder();
                // Reads byte by byte until the ']' that ends the reply body. This avoids waiting
                // for the kept-alive connection to close.
                for (int c; reply.indexOf("]") < 0 && (c = raw.getInputStream().read()) >= 0;) {
                    reply.append((char) c);
                }
                // The reply also contains the status line and headers, so only its end is
                // compared.
                assertTrue(reply.toString(), reply.toString().endsWith("served POST /up [hello world]"));
            } finally {
                raw.close();
            }
        } finally {
            client.closeConnection();
            httpServer.clear();
        }
    }
}
