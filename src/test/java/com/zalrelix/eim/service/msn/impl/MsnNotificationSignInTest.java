/*
 * Plays an MSN notification server on a loopback socket. A background thread answers each line the
 * client sends with a scripted reply that carries the client's transaction id. The session under
 * test reports connection events to a queue, and the test drains that queue in order. The script
 * answers the third client line with error 911, and the test expects that failure first and then
 * the progress report of 0.
 */
package com.zalrelix.eim.service.msn.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.service.listener.ConnectionListener;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.exception.NetworkException;
import com.zalrelix.eim.service.msn.exception.QueryUpdateException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Signs in to a notification server on 127.0.0.1 that speaks the MSNP8 sign-in: VER, CVR, then
 * USR, which the server refuses.
 */
public class MsnNotificationSignInTest {

    private ServerSocket server;
    /**
     * Lines the fake server received, in order, or a "server error: ..." text if its thread fails.
     */
    private final BlockingQueue<String> serverGot = new LinkedBlockingQueue<String>();
    /**
     * Events from the session's listener, filled on the session's threads and taken by next().
     * Failures arrive as exception objects and the other callbacks as strings.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    @Before
    public void start() throws Exception {
        // Port 0 picks a free port, which signIn() reads back. A backlog of 1 is enough because
        // only one client connects, and binding to loopback keeps the server off other interfaces.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void stop() throws Exception {
        // Closing the socket also makes an accept() still blocked in the serving thread throw, and
        // that thread records the error in serverGot.
        server.close();
    }

    /** Answers each line the client sends with the matching line of replies, by transaction id. */
    private void serve(final String... replies) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Socket s = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    OutputStream out = s.getOutputStream();
                    for (String reply : replies) {
                        String line = in.readLine();
                        serverGot.add(line);
                        // The transaction id is the second space-separated token. A client line
                        // "VER 1 MSNP8 CVR0" gives "1", so the reply "VER # MSNP8 CVR0" goes out
                        // as "VER 1 MSNP8 CVR0". A null line, or one without a space, throws and
                        // ends the thread through the catch below.
                        String trid = line.split(" ")[1];
                        out.write((reply.replace("#", trid) + "\r\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                    // the client ends the session
                    while (in.readLine() != null) {
                    }
                    s.close();
                } catch (Exception e) {
                    serverGot.add("server error: " + e);
                }
            }
        });
        // Daemon, so a thread still blocked on the socket does not keep the test JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private ServiceListener signIn() {
        ServiceListener session = SessionFactory.create("ann@example.com", "secret", null);
        session.addAlert(new ConnectionListener() {
            public void onConnecting(ServiceListener rh) {
                events.add("connected");
            }

            public void onProgress(ServiceListener rh, int percent) {
                // Progress callbacks are recorded as "closed <percent>", which is the text the
                // test expects after the failure.
                events.add("closed " + percent);
            }

            public void onFailed(ServiceListener rh, Throwable ex) {
                events.add(ex);
            }
        });
        session.connect(new PropertiesConnection("127.0.0.1", server.getLocalPort(), 5000, null), null);
        return session;
    }

    private Object next() throws InterruptedException {
        // A missing event becomes the string "timeout", so a failed assertion shows that instead
        // of null.
        Object e = events.poll(5, TimeUnit.SECONDS);
        return e == null ? "timeout" : e;
    }

    @Test(timeout = 20000)
    public void refusedSignInReportsTheErrorCodeAndCloses() throws Exception {
        // Replies to VER, to CVR and then to the third client line, which gets error code 911 with
        // its own transaction id.
        serve("VER # MSNP8 CVR0", "CVR # 6.0.0602 6.0.0602 1.0.0000 http://example.com/d http://example.com/i",
                "911 #");
        signIn();
        Object failure = next();
        assertTrue(String.valueOf(failure), failure instanceof QueryUpdateException);
        assertEquals(911, ((QueryUpdateException) failure).getCode());
        assertEquals("closed 0", next());
    }
}
