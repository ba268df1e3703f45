package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

import qnext.client.user.HostPort;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.Zone;

/**
 * The link between two clients over 127.0.0.1: the client server takes the connection, the
 * hello tells each end who the other is, the link makes the contact count as on line, a zone
 * list request is answered with the zones the other end shares with this user, data no parser
 * takes reaches a waiting controller, what one end enciphers the other deciphers, plain HTTP on
 * the client's port is answered by the HTTP parser, and a link to the wrong user or to nobody
 * fails its request.
 */
public class PeerLinkTest {

    private ClientServer server;
    private PeerThread link;

    @After
    public void close() {
        if (link != null)
            link.disconnect();
        if (server != null)
            server.close();
    }

    private static ClientContext client(int uid) {
        ClientContext context = new ClientContext(null, null, null, System.getProperty("java.io.tmpdir") + File.separator, null);
        context.getAccountManager().getActiveAccount().setId(uid);
        context.getAccountManager().getActiveAccount().setUsername("user" + uid);
        return context;
    }

    private static PeerNodeClient contact(ClientContext context, int uid) {
        PeerTree tree = context.getAccountManager().getPeerTree();
        PeerNodeClient node = new PeerNodeClient(tree, "contact" + uid, uid, PeerNode.ALLOWEXTERNALPEERZONES);
        node.setKnownPeer(true);
        tree.addChild(tree.getFriendsNode(), node);
        return node;
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("timed out", condition.holds());
    }

    private interface Condition {
        boolean holds();
    }

    private PeerThread open(ClientContext from, int port, int uid) {
        link = new PeerThread(from, null, new HostPort[] { new HostPort("127.0.0.1", port) }, uid, 0, false, 0);
        link.start();
        return link;
    }

    @Test
    public void linkIdentifiesBothEndsAndAnswersTheZoneList() throws Exception {
        final ClientContext alice = client(101);
        final ClientContext bob = client(202);
        final PeerNodeClient bobNode = contact(alice, 202);
        PeerNodeClient aliceNode = contact(bob, 101);
        Zone shared = new Zone(bob);
        shared.setName("Photos");
        bob.getAccountManager().getActiveAccount().getZones().add(shared);
        aliceNode.zones.addZone(shared.getUID(), false);
        Zone unshared = new Zone(bob);
        unshared.setName("Private");
        bob.getAccountManager().getActiveAccount().getZones().add(unshared);

        server = new ClientServer(bob);
        final PeerThread thread = open(alice, server.start(0), 202);
        waitFor(new Condition() { public boolean holds() { return thread.isConnected() && server.getThreads().size() == 1; } });
        final PeerThread taken = (PeerThread) server.getThreads().getThreads()[0];
        waitFor(new Condition() { public boolean holds() { return taken.isConnected(); } });

        assertEquals(202, thread.getUid());
        assertEquals(101, taken.getUid());
        assertEquals("user101", taken.getPeerName());
        assertTrue(java.util.Arrays.equals(thread.dataKey, taken.dataKey));
        waitFor(new Condition() { public boolean holds() { return bobNode.isOnline() && alice.getPeerList().contains(202); } });

        final boolean[] answered = new boolean[2];
        PendingRequest request = alice.getPendingRequests().create(PendingRequest.KIND_FRIEND);
        request.setCallback(new PendingRequest.ConnectCallback() {
            public void connectCallback(PendingRequest r, boolean success) {
                answered[1] = success;
                answered[0] = true;
            }
        });
        thread.setRequestId(request.getRequestId());
        thread.send((Object) new PeerWrapper(PeerWrapper.ZONE_LIST_REQUEST));
        waitFor(new Condition() { public boolean holds() { return answered[0]; } });

        assertTrue(answered[1]);
        assertNotNull(bobNode.externZoneList.findZoneByName("Photos"));
        assertEquals(null, bobNode.externZoneList.findZoneByName("Private"));

        taken.disconnect();
        waitFor(new Condition() { public boolean holds() { return thread.isClosed() && !bobNode.isOnline() && !alice.getPeerList().contains(202); } });
        assertEquals(null, bobNode.externZoneList.findZoneByName("Photos"));
    }

    @Test
    public void dataNoParserTakesReachesAWaitingControllerAndBothEndsShareTheKey() throws Exception {
        ClientContext alice = client(101);
        ClientContext bob = client(202);
        contact(alice, 202);
        contact(bob, 101);
        server = new ClientServer(bob);
        final PeerThread thread = open(alice, server.start(0), 202);
        waitFor(new Condition() { public boolean holds() { return thread.isConnected() && server.getThreads().size() == 1; } });
        final PeerThread taken = (PeerThread) server.getThreads().getThreads()[0];
        waitFor(new Condition() { public boolean holds() { return taken.isConnected(); } });

        final Object[] received = new Object[1];
        Thread waiter = new Thread() {
            public void run() {
                received[0] = taken.getController().awaitResponse();
            }
        };
        waiter.start();
        Thread.sleep(200);
        assertTrue(thread.sendString("score 12"));
        waiter.join(10000);
        assertEquals("score 12", received[0]);

        // what one end's node enciphers, the other end's node deciphers with the link's key
        String secret = new qnext.services.api.BroadcastNode(thread).encryptToString("move e2e4");
        assertFalse("move e2e4".equals(secret));
        assertEquals("move e2e4", new qnext.services.api.BroadcastNode(taken).decryptToString(secret));
    }

    /**
     * An object of the client's own classes or an icon (a file share sends its file icons) reads
     * at the other end; an object of another class is not read, and the link ends.
     */
    @Test
    public void objectsOfTheClientsOwnClassesReadAndOthersEndTheLink() throws Exception {
        ClientContext alice = client(101);
        ClientContext bob = client(202);
        contact(alice, 202);
        contact(bob, 101);
        server = new ClientServer(bob);
        final PeerThread thread = open(alice, server.start(0), 202);
        waitFor(() -> thread.isConnected() && server.getThreads().size() == 1);
        final PeerThread taken = (PeerThread) server.getThreads().getThreads()[0];
        waitFor(() -> taken.isConnected());

        final Object[] received = new Object[2];
        Thread waiter = new Thread(() -> {
            received[0] = taken.getController().awaitResponse();
            received[1] = taken.getController().awaitResponse();
        });
        waiter.start();
        Thread.sleep(200);
        assertTrue(thread.sendObject(new javax.swing.ImageIcon(new java.awt.image.BufferedImage(16, 12, java.awt.image.BufferedImage.TYPE_INT_ARGB))));
        waitFor(() -> received[0] != null);
        assertEquals(16, ((javax.swing.ImageIcon) received[0]).getIconWidth());

        assertTrue(thread.sendObject(new java.util.Date()));
        waiter.join(10000);
        assertEquals(null, received[1]);
        assertTrue(taken.isClosed());
    }

    /** A user who links without being a contact (A added B, B has not added A) is on B's online list, as a visitor, named as the link's hello says. */
    @Test
    public void linkFromSomeoneNotInTheListShowsThemAsAVisitor() throws Exception {
        ClientContext alice = client(101);
        final ClientContext bob = client(202);
        bob.stringTable = new com.zalrelix.skin.Skin(null, ClientContext.SKIN_PATH);
        contact(alice, 202);
        server = new ClientServer(bob);
        final PeerThread thread = open(alice, server.start(0), 202);
        waitFor(new Condition() { public boolean holds() { return thread.isConnected() && bob.getAccountManager().getPeerTree().getOnlineNode().findChild(101) != null; } });

        PeerNode visitor = bob.getAccountManager().getPeerTree().getOnlineNode().findChild(101);
        assertFalse(visitor.isKnownPeer());
        assertTrue(visitor.isOnline());
        assertEquals("user101", visitor.getName());
    }

    /**
     * Two links of a visitor closing at once (as when the visitor blocks this user): each close
     * finds the visitor's node by uid and detaches it, and both run to their end.
     */
    @Test
    public void twoLinksOfAVisitorClosingAtOnceBothCloseFully() throws Exception {
        ClientContext alice = client(101);
        ClientContext bob = client(202);
        bob.stringTable = new com.zalrelix.skin.Skin(null, ClientContext.SKIN_PATH);
        contact(alice, 202);
        server = new ClientServer(bob);
        int port = server.start(0);
        PeerThread first = open(alice, port, 202);
        PeerNode limbo = bob.getAccountManager().getPeerTree().getLimboNode();
        waitFor(() -> limbo.findChild(101) != null); // listed by the first link, which the second then finds
        PeerThread second = new PeerThread(alice, null, new HostPort[] { new HostPort("127.0.0.1", port) }, 202, 0, false, 0);
        second.start();
        waitFor(() -> first.isConnected() && second.isConnected() && server.getThreads().size() == 2);
        Thread[] taken = { (Thread) server.getThreads().getThreads()[0], (Thread) server.getThreads().getThreads()[1] };
        // both closes reach the visitor's node in Limbo before either has detached it
        synchronized (limbo) {
            first.disconnect();
            second.disconnect();
            waitFor(() -> taken[0].getState() == Thread.State.BLOCKED && taken[1].getState() == Thread.State.BLOCKED);
        }
        waitFor(() -> server.getThreads().size() == 0 && limbo.findChild(101) == null);
    }

    /** A visitor who shares with this user and is then added (Move to a group): Browse lists the share, which the node added as the friend holds. */
    @Test
    public void visitorAddedAsAFriendShowsTheirSharesInBrowse() throws Exception {
        ClientContext alice = client(101);
        final ClientContext bob = client(202);
        bob.stringTable = new com.zalrelix.skin.Skin(null, ClientContext.SKIN_PATH);
        PeerNodeClient bobNode = contact(alice, 202);
        Zone shared = new Zone(alice);
        shared.setName("Docs");
        alice.getAccountManager().getActiveAccount().getZones().add(shared);
        bobNode.zones.addZone(shared.getUID(), false);
        server = new ClientServer(bob);
        final PeerThread thread = open(alice, server.start(0), 202);
        final PeerTree tree = bob.getAccountManager().getPeerTree();
        waitFor(new Condition() { public boolean holds() { return thread.isConnected() && tree.getOnlineNode().findChild(101) != null; } });

        // as ContactTree.addContact adds the visitor as a friend
        PeerNode friend = tree.createPeerNode("user101", 101, 22, true);
        friend.setKnownPeer(true);
        tree.addChild(tree.getFriendsNode(), friend);

        final PeerThread taken = (PeerThread) server.getThreads().getThreads()[0];
        final boolean[] answered = new boolean[1];
        PendingRequest request = bob.getPendingRequests().create(PendingRequest.KIND_FRIEND);
        request.setCallback(new PendingRequest.ConnectCallback() {
            public void connectCallback(PendingRequest r, boolean success) {
                answered[0] = true;
            }
        });
        taken.setRequestId(request.getRequestId());
        taken.send((Object) new PeerWrapper(PeerWrapper.ZONE_LIST_REQUEST));
        // the zone list alice sent as the link came up may answer first: the answer to this request follows
        waitFor(new Condition() { public boolean holds() { return answered[0] && tree.getExternalPeerNodes().size() == 1; } });

        java.util.ArrayList browsed = tree.getExternalPeerNodes();
        assertEquals("Docs", ((qnext.client.user.ExternalNode) browsed.get(0)).getZoneName());
    }

    @Test
    public void plainHttpOnTheClientPortGoesToTheHttpParser() throws Exception {
        ClientContext bob = client(202);
        server = new ClientServer(bob);
        java.net.Socket browser = new java.net.Socket("127.0.0.1", server.start(0));
        try {
            browser.getOutputStream().write("GET /NOSUCHSERVICE/index.html HTTP/1.1\r\nHost: x\r\n\r\n".getBytes("ISO-8859-1"));
            browser.getOutputStream().flush();
            browser.setSoTimeout(10000);
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(browser.getInputStream(), "ISO-8859-1"));
            assertEquals("HTTP/1.1 404 Not Found", reader.readLine());
        } finally {
            browser.close();
        }
    }

    @Test
    public void linkToAnotherUserOrToNobodyFailsItsRequest() throws Exception {
        ClientContext alice = client(101);
        ClientContext carol = client(303);
        contact(carol, 101);
        server = new ClientServer(carol);
        int port = server.start(0);

        final boolean[] told = new boolean[2];
        PendingRequest request = alice.getPendingRequests().create(PendingRequest.KIND_FRIEND);
        request.setCallback(new PendingRequest.ConnectCallback() {
            public void connectCallback(PendingRequest r, boolean success) {
                told[1] = success;
                told[0] = true;
            }
        });
        link = new PeerThread(alice, null, new HostPort[] { new HostPort("127.0.0.1", port) }, 202, 0, false, 0);
        link.setRequestId(request.getRequestId());
        link.start();
        final PeerThread wrong = link;
        waitFor(new Condition() { public boolean holds() { return wrong.isClosed() && told[0]; } });
        assertTrue(told[0]);
        assertFalse(told[1]);
        assertTrue(wrong.isFailed());

        ServerSocket unused = new ServerSocket(0);
        int closedPort = unused.getLocalPort();
        unused.close();
        final PeerThread nobody = open(alice, closedPort, 202);
        waitFor(new Condition() { public boolean holds() { return nobody.isClosed() || nobody.isFailed(); } });
        assertTrue(nobody.isFailed());
        assertFalse(nobody.isConnected());
    }
}
