/*
 * Runs real HTTP exchanges through a ServerConnection built on a ConnectionPoolFactory that holds
 * a CookieStore, against a JDK HttpServer on a free local port. The handler records each request's
 * Cookie header and body in arrival order, and it sets RSESSION only in the reply to /login. The
 * test takes a sender from the session, posts and releases it, twice over. It then checks that
 * only the second request carried the cookie and that the store holds it once.
 */
package qnext.client.redirect.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.zalrelix.comm.http.IHttpResponseClient;

import qnext.client.redirect.session.ServerConnection;

/**
 * A redirect session (ServerConnection over a ConnectionPoolFactory) against a server on
 * 127.0.0.1: the session cookie set by the server's first reply goes out with the next request.
 */
public class RedirectSessionCookieTest {

    private HttpServer server;
    /**
     * The lists are synchronized because the handler runs on the server's thread while the test
     * thread reads them.
     */
    private final List cookieHeaders = Collections.synchronizedList(new ArrayList());
    private final List bodies = Collections.synchronizedList(new ArrayList());

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // getFirst gives null when no Cookie header was sent, which is what the first
                // request must record.
                cookieHeaders.add(ex.getRequestHeaders().getFirst("Cookie"));
                InputStream in = ex.getRequestBody();
                StringBuilder sb = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0)
                    sb.append((char) c);
                bodies.add(sb.toString());
                if (ex.getRequestURI().getPath().equals("/login"))
                    ex.getResponseHeaders().add("Set-Cookie", "RSESSION=abc123; Path=/");
                // Every path answers 200 with the same two-byte JSON object.
                byte[] out = "{}".getBytes("utf-8");
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void sessionCookieOfFirstReplyGoesWithNextRequest() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        CookieStore store = new CookieStore();
        // This store is handed to the factory and read at the end, so the cookie must be written
        // into it.
        ServerConnection session = new ServerConnection(new ConnectionPoolFactory("test", 5000, 5000,
            null, null, null, null, store, true));

        HttpSender sender = (HttpSender) session.getSender();
        IHttpResponseClient r1;
        try {
            r1 = sender.post(new URL(base + "/login?uid=1"), "first".getBytes("utf-8"), BodyType.BINARY);
        } finally {
            // The sender is released in finally, even if post throws, before the next getSender.
            session.release(sender);
        }
        assertEquals(200, r1.getStatusCode());

        sender = (HttpSender) session.getSender();
        IHttpResponseClient r2;
        try {
            r2 = sender.post(new URL(base + "/api2/logout"), "second".getBytes("utf-8"), BodyType.BINARY);
        } finally {
            session.release(sender);
        }
        assertEquals(200, r2.getStatusCode());

        assertEquals(2, cookieHeaders.size());
        assertNull(cookieHeaders.get(0));
        // String.valueOf turns a missing header into "null", so the assertion fails instead of
        // throwing; contains allows other cookies in the same header.
        assertTrue(String.valueOf(cookieHeaders.get(1)).contains("RSESSION=abc123"));
        assertEquals("first", bodies.get(0));
        assertEquals("second", bodies.get(1));
        // One entry, although both requests went through the store and only /login set a cookie.
        assertEquals(1, store.getCookies().size());
    }
}
