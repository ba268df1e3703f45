package qnext.client.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;
import qnext.client.user.HostPort;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.client.user.AccountZoneList;
import qnext.services.DefaultServer;
import qnext.services.api.BroadcastNode;
import qnext.services.support.PluginLoader;

/**
 * A friend views a share while its owner edits it (adds photos): once the edit is synced, the
 * friend's link views the new version, whose service has the new contents, and the older
 * version's service closes.
 */
public class ZoneEditViewersTest {

    static final List<String> seen = new ArrayList<String>();

    /** a sharing service that tells what it serves (its contents) and to whom */
    public static class AlbumServer extends DefaultServer {
        public String getIdentification() {
            return "ALBUMSRV";
        }

        public void threadAdded(BroadcastNode node, int state) {
            seen.add("viewed " + serverData);
        }

        public boolean parseData(BroadcastNode node, Object data) {
            seen.add(data + " " + serverData);
            return true;
        }

        public void closeService() {
            seen.add("closed " + serverData);
        }
    }

    private static Zone share(ClientContext context, String content) {
        Zone zone = new Zone(context);
        zone.setName("Photos");
        ZoneInstance instance = new ZoneInstance(context, zone);
        instance.setServiceName("ALBUMSRV");
        instance.setLaunchData(content);
        zone.addInstance(instance);
        return zone;
    }

    @Test
    public void theViewersOfAnEditedShareViewItsNewVersion() {
        ClientContext alice = new ClientContext(null, null, null, System.getProperty("java.io.tmpdir") + File.separator, null);
        alice.getAccountManager().getActiveAccount().setId(101);
        PluginLoader.register(alice, new AlbumServer());
        AccountZoneList zones = alice.getAccountManager().getActiveAccount().getZones();
        Zone photos = share(alice, "red,green");
        zones.add(photos);
        PeerThread bob = new PeerThread(alice, null, new HostPort[0], 202, 0, false, 0);
        photos.attachThread(bob);

        // the edit (ShareContents): a new zone of the uid, made from the older one, takes its place
        Zone edited = share(alice, "red,green,blue");
        edited.setUID(photos.getUID());
        edited.setSource(photos);
        zones.add(edited);
        alice.syncZone(alice.getAccountManager().getPeerTree().getWorldNetworkNode(), edited, true, false, true);

        assertTrue(edited.parseData(bob, "album"));
        assertEquals(0, photos.getThreads().length);
        assertEquals("[viewed red,green, closed red,green, viewed red,green,blue, album red,green,blue]", seen.toString());
    }
}
