package qnext.client.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import qnext.client.explorer.shares.AudienceTools;
import qnext.client.internal.ResourceManager;
import qnext.client.server.ClientContext;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.Zone;
import qnext.client.user.AccountZoneList;

/**
 * A zone reaches the contacts of its audience (the resource manager then lets them at it, other
 * contacts and strangers not), and no other once synced from the root, nor one taken out of it
 * while linked; renaming keeps names apart; deleting takes the zone from the account
 * and its audience, once.
 */
public class ZoneShareTest {

    @Test
    public void shareRenameAndDeleteAZone() {
        ClientContext alice = new ClientContext(null, null, null, System.getProperty("java.io.tmpdir") + File.separator, null);
        alice.getAccountManager().getActiveAccount().setId(101);
        PeerTree tree = alice.getAccountManager().getPeerTree();
        PeerNodeClient bob = new PeerNodeClient(tree, "bob", 202, 0);
        bob.setKnownPeer(true);
        tree.addChild(tree.getFriendsNode(), bob);
        AccountZoneList zones = alice.getAccountManager().getActiveAccount().getZones();
        Zone games = new Zone(alice);
        games.setName("Games");
        zones.add(games);
        Zone music = new Zone(alice);
        music.setName("Music");
        zones.add(music);
        ZoneManager manager = alice.getZoneManager();
        ResourceManager resources = new ResourceManager(alice, zones);
        int id = games.getUID();

        PeerNodeClient carol = new PeerNodeClient(tree, "carol", 303, 0);
        carol.setKnownPeer(true);
        tree.addChild(tree.getFriendsNode(), carol);

        assertFalse(resources.isZoneAccessible(202, id));
        AudienceTools audience = new AudienceTools(alice, null, games);
        assertTrue(audience.addNodeToAudience(bob));
        alice.syncZone(tree.getWorldNetworkNode(), games, true, false, true);
        assertTrue(resources.isZoneAccessible(202, id));
        assertFalse(carol.zones.contains(id));
        assertFalse(resources.isZoneAccessible(303, id));
        assertFalse(resources.isZoneAccessible(404, id));
        // bob links (the online list gets a copy of his node, as PeerNodeClient.copy makes it), then is taken out of the audience
        PeerNodeClient linked = new PeerNodeClient(tree, "bob", 202, 0);
        linked.zones.copyFrom(bob.zones);
        tree.addChild(tree.getOnlineNode(), linked);
        assertTrue(audience.removeNodeFromAudience(bob));
        assertFalse(resources.isZoneAccessible(202, id));
        assertTrue(audience.addNodeToAudience(bob));
        assertTrue(resources.isZoneAccessible(101, id));

        assertFalse(manager.renameZone(games, "music"));
        assertTrue(manager.renameZone(games, " Board games "));
        assertEquals("Board games", games.getName());
        music.setLocked(true);
        assertFalse(manager.renameZone(music, "Songs"));

        assertTrue(manager.deleteZone(games, true, true, false, false));
        assertEquals(null, zones.getZone(id));
        assertFalse(bob.zones.contains(id));
        assertFalse(resources.isZoneAccessible(202, id));
        assertFalse(manager.deleteZone(games, true, true, false, false));
    }
}
