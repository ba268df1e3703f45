/*
 * Drives IcqAnimatedDevilLoader against a local HTTP server that serves a picture and a one-line
 * gallery mapping an id to that picture's address. The loader reports each request through
 * DevilListener. It makes a pending call when it must first learn the gallery, and a received call
 * with the bytes once complete() has fetched the gallery and the listed picture. The tests check
 * three things: a fetched picture is reused for other buddies, an id the gallery lacks is still
 * answered, and each id is resolved from its own gallery even when another gallery arrives first.
 */
package com.zalrelix.eim.service.oscar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Animated devils fetched through their gallery from a local web server.
 */
public class IcqAnimatedDevilLoaderTest {

    /**
     * Bytes served at /d1.gif and compared with what the loader hands back.
     */
    private static final byte[] PICTURE = {71, 73, 70, 56, 57, 97, 1, 0};

    private HttpServer server;
    private ExecutorService pool;
    /**
     * Server address with the port the system chose. It is used both in gallery lines and in the
     * URLs given to the loader.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Gallery format served here is one line of id, a space and the picture URL, so this
        // gallery knows only d1.
        server.createContext("/gallery.txt", exchange -> {
            final byte[] body = ("d1 " + base + "/d1.gif\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/d1.gif", exchange -> {
            exchange.sendResponseHeaders(200, PICTURE.length);
            exchange.getResponseBody().write(PICTURE);
            exchange.close();
        });
        // A cached pool lets handlers run at the same time. The second test needs this, because
        // its slow gallery handler blocks while the other gallery request must still be answered.
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // shutdownNow interrupts any handler still waiting, such as the slow gallery one.
        pool.shutdownNow();
    }

    @Test
    public void devilIsFetchedThroughGalleryThenKept() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<String>();
        final List<byte[]> data = new CopyOnWriteArrayList<byte[]>();
        // Counts the two received calls, for d1 and d9, which may arrive on other threads.
        final CountDownLatch received = new CountDownLatch(2);
        final IcqAnimatedDevilLoader loader = new IcqAnimatedDevilLoader(new UrlFetcher(null), new AbstractAnimatedDevilsGallery.DevilListener() {
            public void devilReceived(final ScreenName buddy, final String id, final byte[] bytes) {
                events.add("received " + buddy + " " + id);
                // Null bytes are stored as an empty array, so data keeps one entry per received
                // call.
                data.add(null == bytes ? new byte[0] : bytes);
                received.countDown();
            }

            public void devilRequestPending(final ScreenName buddy, final String id) {
                events.add("pending " + buddy + " " + id);
            }
        });
        final ScreenName buddy = new ScreenName("12345");

        // the address of an unknown id is asked for first
        loader.load(buddy, "d1");
        assertEquals("pending 12345 d1", events.get(0));

        // the icon server names the gallery; the picture is fetched from the address it lists
        loader.complete(buddy, "d1", base + "/gallery.txt");
        // a gallery without the id gives no picture
        loader.complete(buddy, "d9", base + "/gallery.txt");
        assertTrue(received.await(10, TimeUnit.SECONDS));
        assertTrue(events.contains("received 12345 d1"));
        assertTrue(events.contains("received 12345 d9"));
        // events[0] is the pending call, which adds nothing to data, so a received call's data
        // index is its event index minus one. For example, if d1 is events[2], its bytes are
        // data[1].
        final int d1 = events.indexOf("received 12345 d1") - 1;
        assertArrayEquals(PICTURE, data.get(d1));

        // once fetched, the picture is handed back at once
        loader.load(new ScreenName("777"), "d1");
        // The kept picture is reported synchronously, so it is already the last event when load
        // returns.
        assertEquals("received 777 d1", events.get(events.size() - 1));
        assertArrayEquals(PICTURE, data.get(data.size() - 1));
    }

    @Test
    public void aDevilWaitsForItsOwnGalleryWhenAnotherComesFirst() throws Exception {
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        server.createContext("/slow.txt", exchange -> {
            asked.countDown();
            try {
                // Holds the slow gallery until the test has sent the other gallery request.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that shutdownNow may set.
                Thread.currentThread().interrupt();
            }
            final byte[] body = ("d2 " + base + "/d1.gif\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        final Map<String, byte[]> data = new ConcurrentHashMap<String, byte[]>();
        final CountDownLatch received = new CountDownLatch(2);
        final IcqAnimatedDevilLoader loader = new IcqAnimatedDevilLoader(new UrlFetcher(null), new AbstractAnimatedDevilsGallery.DevilListener() {
            public void devilReceived(final ScreenName buddy, final String id, final byte[] bytes) {
                data.put(id, null == bytes ? new byte[0] : bytes);
                received.countDown();
            }

            public void devilRequestPending(final ScreenName buddy, final String id) {
            }
        });

        // d2's gallery is slow; d1's gallery, which lacks d2, comes in the meantime
        final Thread first = new Thread(() -> loader.complete(new ScreenName("111"), "d2", base + "/slow.txt"));
        first.start();
        // Waiting until the slow request has reached the server makes sure d2's gallery request
        // comes before d1's.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        loader.complete(new ScreenName("222"), "d1", base + "/gallery.txt");
        answer.countDown();
        assertTrue(received.await(10, TimeUnit.SECONDS));
        // Joining ensures the first complete() call has returned before the test ends.
        first.join();
        assertArrayEquals(PICTURE, data.get("d1"));
        assertArrayEquals(PICTURE, data.get("d2"));
    }
}
