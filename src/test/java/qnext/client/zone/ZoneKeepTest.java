/*
 * Runs two clients one after the other on a temporary home folder. The first keeps its shares at
 * shutdown, and the second loads them and must see the same zones, service data and contact
 * audience. The @Before and @After pair swaps user.home and resets Toolbox so that each test
 * writes only under the temporary folder. client() gives each context account 101 and the known
 * friend bob (202), so the later client reads what the earlier one wrote.
 */
package qnext.client.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.utility.Toolbox;

import qnext.client.server.ClientContext;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.client.user.AccountZoneList;

/**
 * A closed client keeps its shares: the account's persistent zones, their service data and
 * audience are read back by the next client; an edited share stands in its older version's place.
 */
public class ZoneKeepTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String home;

    @Before
    public void useFolderAsHome() {
        home = System.getProperty("user.home");
        System.setProperty("user.home", folder.getRoot().getPath());
        // Called after the property is set, so Toolbox takes up the temporary folder as home.
        Toolbox.setUserHome();
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", home);
        Toolbox.setUserHome();
    }

    /**
     * Builds a fresh context with the same account id and friend tree each time, so a second call
     * acts as the next client.
     */
    private ClientContext client() {
        ClientContext alice = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
        alice.getAccountManager().getActiveAccount().setId(101);
        PeerTree tree = alice.getAccountManager().getPeerTree();
        PeerNodeClient bob = new PeerNodeClient(tree, "bob", 202, 0);
        bob.setKnownPeer(true);
        tree.addChild(tree.getFriendsNode(), bob);
        return alice;
    }

    /**
     * Each share has one PLFTSRV instance, and its session data "<params/>" must come back
     * unchanged.
     */
    private static Zone share(ClientContext context, String name, String content) {
        Zone zone = new Zone(context);
        zone.setName(name);
        ZoneInstance instance = new ZoneInstance(context, zone);
        instance.setServiceName("PLFTSRV");
        instance.setLaunchData(content);
        instance.setSessionData("<params/>");
        zone.addInstance(instance);
        return zone;
    }

    @Test
    public void closedClientKeepsItsSharesAndAnEditReplacesTheOlderVersion() throws Exception {
        ClientContext alice = client();
        AccountZoneList zones = alice.getAccountManager().getActiveAccount().getZones();
        Zone docs = share(alice, "Docs", "<ftservice/>");
        docs.setShareMode(true);
        zones.add(docs);
        zones.add(share(alice, "Music", ""));
        Zone temporary = share(alice, "Game", "");
        // The temporary zone must not be read back by the next client.
        temporary.setTemporary(true);
        zones.add(temporary);
        // Bob's audience entry for Docs is what the next client must still hold after the edit.
        alice.getAccountManager().getPeerTree().findNodeByUid(202).zones.addZone(docs.getUID(), false);

        // the edit of Docs: a new zone of its uid takes its place
        Zone edited = share(alice, "Documents", "<ftservice><item/></ftservice>");
        edited.setUID(docs.getUID());
        edited.setShareMode(true);
        // The position is taken from the older Docs' index before the edit is added. This lets
        // insert move the edit into Docs' slot, and the list keeps 3 zones with the edit first, so
        // the edit replaced Docs.
        int position = zones.getInsertPosition(zones.indexOf(docs.getUID()));
        zones.add(edited);
        zones.insert(edited, position);
        assertEquals(3, zones.size());
        assertEquals(edited, zones.get(0));
        alice.getZoneManager().shutdown();

        ClientContext next = client();
        next.getZoneManager().load();
        AccountZoneList kept = next.getAccountManager().getActiveAccount().getZones();
        // Of Documents, Music and Game, only the temporary Game is dropped, leaving 2.
        assertEquals(2, kept.size());
        Zone back = kept.getZone(docs.getUID());
        assertEquals("Documents", back.getName());
        assertTrue(back.isWebShared());
        // A matching hash shows the stored zone under the uid is the edit, not the older Docs.
        assertEquals(edited.getHash(), back.getHash());
        assertEquals("<ftservice><item/></ftservice>", back.getService(0).getLaunchData());
        assertEquals("<params/>", back.getService(0).getSessionData());
        assertTrue(next.getAccountManager().getPeerTree().findNodeByUid(202).zones.contains(docs.getUID()));
        assertNull(kept.getZone(temporary.getUID()));
        // Music, at index 1, was never given to bob, so his list must not gain it.
        assertFalse(next.getAccountManager().getPeerTree().findNodeByUid(202).zones.contains(kept.get(1).getUID()));
    }

    @Test
    public void aContactTheServerAddsAfterTheSharesWereReadIsGivenItsShare() throws Exception {
        ClientContext alice = client();
        Zone docs = share(alice, "Docs", "");
        alice.getAccountManager().getActiveAccount().getZones().add(docs);
        alice.getAccountManager().getPeerTree().findNodeByUid(202).zones.addZone(docs.getUID(), false);
        alice.getZoneManager().shutdown();

        // log-on reads the shares before the server's contact list adds bob
        ClientContext next = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
        next.getAccountManager().getActiveAccount().setId(101);
        // Load runs while bob is not yet a node of the tree, unlike in client(), which adds him
        // first.
        next.getZoneManager().load();
        PeerTree tree = next.getAccountManager().getPeerTree();
        PeerNodeClient bob = new PeerNodeClient(tree, "bob", 202, 0);
        tree.addChild(tree.getFriendsNode(), bob);
        // contactAdded(202) is what must give bob the Docs share read earlier.
        next.contactAdded(202);
        assertTrue(bob.zones.contains(docs.getUID()));
    }
}
