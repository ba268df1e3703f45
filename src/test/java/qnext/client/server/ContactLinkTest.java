package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.Bootstrap;
import qnext.client.redirect.Redirect;
import qnext.client.url.QNURL;
import qnext.client.url.URLConnector;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.Zone;
import qnext.client.zone.ZonePanel;
import qnext.server.stub.StubServer;

/**
 * Two friends log on to the server stand-in: each reports the port its own server listens on,
 * and the pulse of the one on line last links to the other at the address the stand-in saw
 * (127.0.0.1), so both count the other on line.
 */
public class ContactLinkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SecurityManager before = System.getSecurityManager();
    private final StubServer stub = new StubServer(null);
    private final ArrayList<ClientContext> clients = new ArrayList<ClientContext>();

    @After
    public void stop() {
        for (ClientContext client : clients)
            client.getPeerManager().close();
        stub.stop();
        System.setSecurityManager(before);
    }

    /** A client logged on as a new account, with the friend's uid (if any) in its contact list. */
    private ClientContext logOn(String name, int friend) throws Exception {
        // A fresh folder for each client keeps the two clients' files apart.
        ClientContext client = new ClientContext(null, null, null, folder.newFolder().getPath() + File.separator, null);
        clients.add(client);
        // an unknown peer's node is named from the skin's strings
        client.loadSkin(null);
        Redirect redirect = (Redirect) client.server;
        redirect.setServer("http://127.0.0.1:" + stub.getPort());
        // The registration's server data is the new uid. For example, ann registers first and gets
        // 1001, so her friend 1002 is bob.
        int uid = ((Integer) redirect.accountRegister(name, "pw-" + name, name + "@example.org").getServerData()).intValue();
        client.getAccountManager().getActiveAccount().setId(uid);
        client.getAccountManager().getActiveAccount().setUsername(name);
        assertEquals(1, redirect.accountLogin(uid, "pw-" + name, client.getClientInfo(), new ArrayList(), 0, false).getErrorCode());
        // A friend uid of 0 leaves the contact list empty.
        if (friend == 0)
            return client;
        PeerTree tree = client.getAccountManager().getPeerTree();
        PeerNodeClient node = new PeerNodeClient(tree, "friend", friend, PeerNode.ALLOWEXTERNALPEERZONES);
        // Marked known, the node counts as a contact rather than a visitor.
        node.setKnownPeer(true);
        tree.addChild(tree.getFriendsNode(), node);
        return client;
    }

    @Test
    public void pulseLinksTwoLoggedOnFriends() throws Exception {
        stub.start(0);
        Bootstrap.initialize();
        // the stand-in numbers accounts from 1001
        ClientContext ann = logOn("ann", 1002);
        ClientContext bob = logOn("bob", 1001);
        assertTrue(ann.getPeerManager().getPort() > 0);

        // Bob logged on last, so his pulse makes the link. The nodes turn on line asynchronously,
        // hence the polling below.
        bob.getPeerManager().pulse();
        PeerNode annAtBob = bob.getAccountManager().getPeerTree().findNodeByUid(1001);
        PeerNode bobAtAnn = ann.getAccountManager().getPeerTree().findNodeByUid(1002);
        long end = System.currentTimeMillis() + 10000;
        while (!(annAtBob.isOnline() && bobAtAnn.isOnline()) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(annAtBob.isOnline() && bobAtAnn.isOnline());
        // Only the part of the node's address before the first colon is compared, and it must read
        // host-port with ann's listening port.
        assertEquals("127.0.0.1-" + ann.getPeerManager().getPort(), ((PeerNodeClient) annAtBob).getIP().split(":")[0]);
    }

    @Test
    public void urlOfSomeoneNotInTheContactListLinksToThem() throws Exception {
        stub.start(0);
        Bootstrap.initialize();
        logOn("ann", 0);
        ClientContext bob = logOn("bob", 0);
        // Synchronized because the test thread reads the list while polling. Errors are stored
        // negated, so status codes and error codes share one list in the order they arrive.
        final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());
        bob.urlConnector.open("qn://1001/docs", new URLConnector.ConnectionListener() {
            public void connectionStatus(QNURL url, int status) { seen.add(status); }
            public void connectionError(QNURL url, int error) { seen.add(-error); }
            public void connectionComplete(QNURL url) { }
        });
        long end = System.currentTimeMillis() + 10000;
        while (seen.size() < 3 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // the link to ann is made (her zone list came), and she shares no "docs"
        assertEquals(Arrays.asList(QNURL.RESOLVING, QNURL.RESOLVED, -QNURL.ERROR_ZONE_NOT_FOUND), seen);
    }

    @Test
    public void shareOfAFriendStartedAgainOnAnotherPortOpens() throws Exception {
        stub.start(0);
        Bootstrap.initialize();
        ClientContext ann = logOn("ann", 1002);
        ClientContext bob = logOn("bob", 1001);
        Zone docs = new Zone(ann);
        docs.setName("Docs");
        ann.getAccountManager().getActiveAccount().getZones().add(docs);
        // bob still has the address of ann's last run, where nothing listens now
        java.net.ServerSocket old = new java.net.ServerSocket(0);
        // Binding port 0 and closing the socket at once yields a port where nothing listens.
        // Giving bob that port as ann's address means the test passes only if the connection does
        // not rely on the stored address alone.
        old.close();
        ((PeerNodeClient) bob.getAccountManager().getPeerTree().findNodeByUid(1001)).setIP("127.0.0.1-" + old.getLocalPort());

        ZonePanel panel = new ZonePanel(bob.getZoneManager(), 1001, "ann", docs.getUID(), "", null);
        // The call to connect only starts the link. The loop waits until the zone's name arrives
        // or the panel records an error, with 0 meaning no error.
        assertTrue(panel.connect());
        long end = System.currentTimeMillis() + 10000;
        while (!"Docs".equals(panel.getZoneData().getName()) && panel.getLastError() == 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(0, panel.getLastError());
        assertEquals("Docs", panel.getZoneData().getName());
        panel.close();
    }
}
