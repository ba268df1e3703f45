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
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.services.DefaultClient;
import qnext.services.api.BroadcastNode;

/**
 * A zone of a contact opened over a link between two clients on 127.0.0.1: the zone panel
 * opens the link, asks for the zone, the owner's ZoneParser describes it, and the panel's ZoneParser reads the
 * description into the panel's zone; the service's client, named by the owner, is started in the
 * panel and gets what the owner sends; a description of another zone is rejected.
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

    /** A client of the zone's service "photos" that keeps what it is given */
    public static class PhotosClient extends DefaultClient {
        volatile Object received;

        public boolean isStreamable() {
            return true;
        }

        public boolean parseData(BroadcastNode node, Object data) {
            received = data;
            return true;
        }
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
        bob.getClientRegistry().register("photos", new PhotosClient());
        alice.getClientRegistry().register("photos", new PhotosClient());

        server = new ClientServer(bob);
        ((PeerNodeClient) alice.getAccountManager().getPeerTree().findNodeByUid(202)).setIP("127.0.0.1-" + server.start(0));

        // no link to bob yet: the panel opens one, then asks for the zone
        final ZonePanel panel = new ZonePanel(alice.getZoneManager(), 202, "bob", photos.getUID(), "", null);
        assertTrue(panel.connect());
        waitFor(new Condition() { public boolean holds() { return panel.getZoneData().getServiceCount() == 1; } });
        link = panel.getThread();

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

        waitFor(new Condition() { public boolean holds() { return panel.getClient("photos") != null; } });
        final PhotosClient client = (PhotosClient) panel.getClient("photos");
        taken.sendString("frame 1");
        waitFor(new Condition() { public boolean holds() { return "frame 1".equals(client.received); } });

        taken.send((Object) new PeerWrapper(102, "<zone><name>Other</name><uid>" + (photos.getUID() + 1)
            + "</uid><web>0</web></zone>", taken.dataKey));
        waitFor(new Condition() { public boolean holds() { return panel.getLastError() != 0; } });
        assertEquals(5, panel.getLastError());
        assertEquals("Photos", panel.getZoneData().getName());
    }
}
