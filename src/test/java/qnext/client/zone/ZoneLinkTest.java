package qnext.client.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import qnext.client.server.ClientContext;
import qnext.client.server.ClientServer;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.user.HostPort;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;

/**
 * A zone of a contact opened over the link between two clients on 127.0.0.1: the zone panel
 * asks for the zone, the owner's ZoneParser describes it, and the panel's ZoneParser reads the
 * description into the panel's zone; a description of another zone is rejected.
 */
public class ZoneLinkTest {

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
        PeerTree tree = context.getAccountManager().getPeerTree();
        PeerNodeClient node = new PeerNodeClient(tree, "contact", uid == 101 ? 202 : 101, PeerNode.ALLOWEXTERNALPEERZONES);
        node.setKnownPeer(true);
        tree.addChild(tree.getFriendsNode(), node);
        return context;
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

    @Test
    public void zonePanelReadsTheOwnersDescriptionAndRejectsAnotherZone() throws Exception {
        ClientContext alice = client(101);
        ClientContext bob = client(202);
        final Zone photos = new Zone(bob);
        photos.setName("Photos");
        photos.setShared(true);
        photos.setShareMode(true);
        ZoneInstance instance = new ZoneInstance(bob, photos);
        instance.setServiceName("photos");
        instance.setLaunchData("album=3");
        photos.addInstance(instance);
        bob.getAccountManager().getActiveAccount().getZones().add(photos);

        server = new ClientServer(bob);
        link = new PeerThread(alice, null, new HostPort[] { new HostPort("127.0.0.1", server.start(0)) }, 202, 0, false, 0);
        link.start();
        final PeerThread outgoing = link;
        waitFor(new Condition() { public boolean holds() { return outgoing.isConnected() && server.getThreads().size() == 1; } });

        final ZonePanel panel = new ZonePanel(alice.getZoneManager(), 202, "bob", photos.getUID(), "", null);
        assertTrue(panel.connect());
        waitFor(new Condition() { public boolean holds() { return panel.getZoneData().getServiceCount() == 1; } });

        Zone seen = panel.getZoneData();
        assertEquals("Photos", seen.getName());
        assertEquals(photos.getHash(), seen.getHash());
        assertEquals(1, seen.getWeb());
        assertEquals("photos", seen.getService(0).getServiceName());
        assertEquals("album=3", seen.getService(0).getLaunchData());
        assertEquals(0, panel.getLastError());
        final PeerThread taken = (PeerThread) server.getThreads().getThreads()[0];
        waitFor(new Condition() { public boolean holds() { return taken.isAttached(); } });
        assertEquals(taken, photos.getThreads()[0]);

        taken.send((Object) new PeerWrapper(102, "<zone><name>Other</name><uid>" + (photos.getUID() + 1)
            + "</uid><web>0</web></zone>", taken.dataKey));
        waitFor(new Condition() { public boolean holds() { return panel.getLastError() != 0; } });
        assertEquals(5, panel.getLastError());
        assertEquals("Photos", panel.getZoneData().getName());
    }
}
