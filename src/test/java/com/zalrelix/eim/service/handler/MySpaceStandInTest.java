package com.zalrelix.eim.service.handler;

import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.StandInClients;

import im.StandIn;
import im.myspace.MySpaceServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Two MySpace accounts log in to the server stand-in through the program's client: a wrong
 * password is refused, each has the other (by user id) in its contact list with its presence, a
 * message goes both ways. A log-out tells the server before the connection closes.
 */
public class MySpaceStandInTest {

    @Test(timeout = 60000)
    public void twoAccountsSeeEachOtherAndTalk() throws Exception {
        try (MySpaceServer server = new MySpaceServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(70, server.start()).talk("ann@example.com", "annpass", "1", "bob@example.com", "bobpass", "2");
        }
    }

    @Test(timeout = 90000)
    public void theListKeepsWhatTheClientEdits() throws Exception {
        try (MySpaceServer server = new MySpaceServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(70, server.start()).editList("ann@example.com", "annpass", "1", "bob@example.com", "bobpass", "2", false);
        }
    }

    @Test(timeout = 60000)
    public void anAddByAddressIntoANewGroupIsKept() throws Exception {
        try (MySpaceServer server = new MySpaceServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(70, server.start()).addToNewGroup("ann@example.com", "annpass", "2", "bob@example.com");
        }
    }

    @Test(timeout = 60000)
    public void aGroupRenamedOrDeletedIsKept() throws Exception {
        try (MySpaceServer server = new MySpaceServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(70, server.start()).renameAndDeleteGroups("ann@example.com", "annpass", "2");
        }
    }

    @Test(timeout = 60000)
    public void aBlockedContactSeesTheAccountOffLine() throws Exception {
        try (MySpaceServer server = new MySpaceServer(0, StandIn.of(new String[0], "ann@example.com:annpass", "bob@example.com:bobpass"))) {
            new StandInClients(70, server.start()).blockHides("ann@example.com", "annpass", "1", "bob@example.com", "bobpass", "2");
        }
    }

    @Test(timeout = 30000)
    public void aLogOutSendsTheLogoutPacket() throws Exception {
        // A plain loopback socket with a backlog of one plays the server. Connect can complete
        // before accept is called, because the connection waits in the backlog.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Events go to a listener that ignores them; only the bytes on the socket matter here.
            MySpaceUserSession session = new MySpaceUserSession(new MySpaceProperties(new File("no-such-myspace.properties")),
                    event -> { }, null);
            session.connect(new PropertiesConnection("127.0.0.1", server.getLocalPort()), new IEIMPropertiesIdent() {
                public String getName() { return "ann@example.com"; }
                public String getPassword() { return "annpass"; }
                public String getApplicationIdentify() { return "test"; }
            });
            try (Socket peer = server.accept()) {
                session.logout();
                // readAllBytes returns only at end of stream, so this waits until the session
                // closes its connection. A logout found at the start was therefore written before
                // the close, and a session that never closes runs into the 30-second timeout.
                String sent = new String(peer.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(sent, sent.startsWith("\\logout\\"));
            }
        }
    }
}
