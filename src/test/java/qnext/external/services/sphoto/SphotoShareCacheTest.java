/*
 * Opens the photo service twice for one friend's client context, in zones 11 and 12 of the same
 * sharer, and records the node cache of every tree the DataProbe sees attached. Two attaches with
 * two different caches show that the shares do not share one cache.
 */
package qnext.external.services.sphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.ClientContext;
import qnext.client.user.HostPort;
import qnext.client.server.PeerThread;
import qnext.client.user.PeerServiceDescriptor;
import qnext.client.zone.ZonePanel;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.test.probe.DataProbe;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;
import qnext.services.proxy.PeerClientCalls;

/**
 * A friend opens two photo shares of one sharer: each share's viewer keeps its photos in a cache
 * of its own, though the photo service is the first service of both zones.
 */
public class SphotoShareCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List stores = new ArrayList();

    /**
     * Wires one zone's client: a ZonePanel for the zone, and a PeerThread to the sharer whose
     * parser is the panel's zone state. It then adds a ClientAPI bound to the friend's context and
     * a KPSClient initialized as the "sphoto" service at its own version.
     */
    private void open(ClientContext friend, int zoneId) {
        ZonePanel panel = new ZonePanel(friend.getZoneManager(), 202, "bob", zoneId, "", null);
        PeerThread link = new PeerThread(friend, null, new HostPort[0], 202, 0, false, 0);
        link.setParser(panel.getZoneState());
        ClientAPI api = new ClientAPI(panel);
        api.setServer(friend);
        KPSClient client = new KPSClient();
        PeerClientCalls.setClientAPI(client, api);
        client.initializeClient(new BroadcastNode(link), new JPanel(),
            new PeerServiceDescriptor("sphoto", 1, client.getVersion()));
    }

    @Test
    public void twoSharesOfOneSharerKeepTheirOwnCaches() {
        // Each attach the probe sees adds that tree's cache to stores; the probe object itself is
        // not kept.
        new DataProbe(1) {
            public synchronized void attach(NodeCache tree, Object client) {
                stores.add(tree.getCache());
            }
        };
        // The rule's fresh temporary folder, with a trailing separator, serves as the friend's
        // client folder.
        ClientContext friend = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
        open(friend, 11);
        open(friend, 12);
        // Exactly one tree was attached per opened share, and the two are not the same cache
        // object.
        assertEquals(2, stores.size());
        assertNotSame(stores.get(0), stores.get(1));
    }
}
