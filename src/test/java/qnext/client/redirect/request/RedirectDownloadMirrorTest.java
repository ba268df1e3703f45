/*
 * Gives DownloadTask a semicolon-separated mirror list and the path /update.jar, against a JDK
 * HttpServer where only /good/update.jar exists and every other path gets 404 with no body.
 * Collector receives the downloaded bytes and the last status the task reports. Each test checks
 * the ServerResponse code and what Collector saw. The working mirror is always placed after a
 * failing one, so a success shows that the task moved on to the next mirror.
 */
package qnext.client.redirect.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import qnext.client.internal.ServerResponse;
import qnext.client.internal.URLByteListener;
import qnext.client.redirect.connection.DownloadRequest;

/**
 * The client's update download (Redirect.updateRequest's DownloadTask) against mirrors on
 * 127.0.0.1: a mirror that answers with an error is passed over for the next one, and when every
 * mirror fails the download reports -1006.
 */
public class RedirectDownloadMirrorTest {

    /**
     * The good mirror's whole body, compared byte for byte with what the listener collected.
     */
    private static final byte[] JAR = "PK update jar bytes".getBytes();

    private HttpServer server;
    private String base;

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                if (ex.getRequestURI().getPath().equals("/good/update.jar")) {
                    ex.sendResponseHeaders(200, JAR.length);
                    OutputStream os = ex.getResponseBody();
                    os.write(JAR);
                    os.close();
                } else {
                    // A length of -1 sends headers with no body, and close ends the exchange.
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Keeps every chunk passed to bytesIn and only the last status set; status starts at -1, which
     * is distinct from any status constant the tests compare.
     */
    private static class Collector implements URLByteListener {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int status = -1;

        public void setStatus(int status) {
            this.status = status;
        }

        public void bytesIn(byte[] buf, long length) {
            // Only the first length bytes of buf are kept.
            bytes.write(buf, 0, (int) length);
        }

        /**
         * Always true, so the listener never asks the task to stop.
         */
        public boolean getContinue() {
            return true;
        }
    }

    private ServerResponse download(String mirrors, Collector listener) {
        DownloadRequest request = new DownloadRequest(5000, 5000, null, null, null, null);
        // The task joins each mirror with the path, so base + "/good" is fetched as
        // /good/update.jar.
        return new DownloadTask(request, mirrors, "/update.jar", listener, 5000, 5000, null, null, null, null).execute();
    }

    @Test
    public void failingMirrorIsPassedOverForTheNext() {
        Collector listener = new Collector();
        ServerResponse response = download(base + "/missing;" + base + "/good", listener);
        assertEquals(1, response.getErrorCode());
        assertEquals(URLByteListener.STATUS_COMPLETE, listener.status);
        assertArrayEquals(JAR, listener.bytes.toByteArray());
    }

    @Test
    public void mirrorOnAnotherPortAfterADeadOneIsUsed() throws IOException {
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the first mirror fails to connect rather than answering 404.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String dead = "http://127.0.0.1:" + probe.getLocalPort();
        probe.close();
        Collector listener = new Collector();
        ServerResponse response = download(dead + "/good;" + base + "/good", listener);
        assertEquals(1, response.getErrorCode());
        assertArrayEquals(JAR, listener.bytes.toByteArray());
    }

    @Test
    public void everyMirrorFailingReportsTheError() {
        Collector listener = new Collector();
        ServerResponse response = download(base + "/missing;" + base + "/gone", listener);
        // Both mirrors answer 404, so the list runs out; the code is -1006 and the listener's last
        // status is STATUS_ERROR.
        assertEquals(-1006, response.getErrorCode());
        assertEquals(URLByteListener.STATUS_ERROR, listener.status);
    }
}
