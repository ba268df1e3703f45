/*
 * Runs client contexts against a local StubServer, logging each account on through Redirect. The
 * first test sets one account's names, adds it as a known friend of a second account, and polls
 * what a PropertyLines subclass receives. The second checks which node the ban list's Properties
 * action hands to the tree.
 */
package qnext.client.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.JFrame;

import qnext.Allocate;
import qnext.client.Bootstrap;
import qnext.client.redirect.Redirect;
import qnext.client.server.ClientContext;
import qnext.client.user.BanEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.gui.contacts.ContactMenuFactory;
import qnext.gui.contacts.ContactTree;
import qnext.gui.contacts.NodeActionTask;
import qnext.server.stub.StubServer;

/**
 * A Qnext contact's Properties: the properties window's host starts a PropertyQuery, which finds
 * the details the server holds of the contact (names, shared e-mail) and hands them and its
 * status to the window's rows. A blocked contact's Properties opens them for the blocked user.
 */
public class ContactPropertiesQueryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so that stop() can put back the security manager that was in force before the test.
     */
    private final SecurityManager before = System.getSecurityManager();
    private final StubServer stub = new StubServer(null);
    private final ArrayList<ClientContext> clients = new ArrayList<ClientContext>();

    /**
     * Closes each client's peer manager before stopping the server, then restores the security
     * manager, even after a failed assertion.
     */
    @After
    public void stop() {
        for (ClientContext client : clients)
            client.getPeerManager().close();
        stub.stop();
        System.setSecurityManager(before);
    }

    /**
     * Registers the name, gives the active account the uid the server returned, and logs on with
     * "pw-" plus the name, requiring code 1. Each client gets a new folder and is kept so that
     * stop() closes it.
     */
    private ClientContext logOn(String name) throws Exception {
        ClientContext client = new ClientContext(null, null, null, folder.newFolder().getPath() + File.separator, null);
        clients.add(client);
        client.loadSkin(null);
        Redirect redirect = (Redirect) client.server;
        redirect.setServer("http://127.0.0.1:" + stub.getPort());
        int uid = ((Integer) redirect.accountRegister(name, "pw-" + name, name + "@example.org").getServerData()).intValue();
        client.getAccountManager().getActiveAccount().setId(uid);
        assertEquals(1, redirect.accountLogin(uid, "pw-" + name, client.getClientInfo(), new ArrayList(), 0, false).getErrorCode());
        return client;
    }

    @Test
    public void qnextContactShowsTheServersDetails() throws Exception {
        stub.start(0);
        Bootstrap.initialize();
        ClientContext bob = logOn("bob");
        Redirect server = (Redirect) bob.server;
        // Only three of the 18 slots are set; slots 2 and 3 give the "Bob Baker" names row
        // asserted below.
        String[] details = new String[18];
        details[2] = "Bob";
        details[3] = "Baker";
        details[17] = "1";
        assertEquals(1, server.accountUpdate(server.getUid(), server.getSessionId(), server.getPrivateId(), details).getErrorCode());
        ClientContext ann = logOn("ann");
        PeerTree tree = ann.getAccountManager().getPeerTree();
        // The node carries the first account's uid from the server, so the query looks up that
        // account.
        PeerNodeClient node = new PeerNodeClient(tree, "bob", server.getUid(), PeerNode.ALLOWEXTERNALPEERZONES);
        node.setKnownPeer(true);
        tree.addChild(tree.getFriendsNode(), node);

        // Synchronized, because the rows are filled while the test thread polls the map.
        final Map<String, String> rows = Collections.synchronizedMap(new HashMap<String, String>());
        new PropertyLines(ann) {
            protected void setLine(String name, String text) {
                rows.put(name, text);
            }
        }.query(node.getUID());
        // Waits up to ten seconds, checking every 20 ms, for the username row, then asserts on
        // whatever rows have arrived.
        long end = System.currentTimeMillis() + 10000;
        while (!rows.containsKey("PROPERTIES.username") && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals("bob", rows.get("PROPERTIES.username"));
        assertEquals("Bob Baker", rows.get("PROPERTIES.names"));
        assertEquals("bob@example.org", rows.get("PROPERTIES.email"));
        assertEquals(ann.skin.findStringTableEntry("prop.data.retrieved"), rows.get("PROPERTIES.query"));
    }

    /** Made without its constructors (the tests run headless, where no tree can be made): it notes what Properties opens. */
    static class RecordingTree extends ContactTree {
        ClientContext context;
        PeerNode shown;

        RecordingTree() {
            super(null, null, null, null, null, null);
        }

        /**
         * The action code finds the logged-on client through this override.
         */
        protected ClientContext getClient() {
            return context;
        }

        public void showPropertiesDialog(PeerNode node, JFrame frame) {
            shown = node;
        }
    }

    @Test
    public void blockedContactsPropertiesShowTheBlockedUser() throws Exception {
        stub.start(0);
        Bootstrap.initialize();
        RecordingTree tree = Allocate.instance(RecordingTree.class);
        tree.context = logOn("ann");
        // Passes a ban entry with a name and uid 1002 to the ban-properties action; the tree must
        // receive a peer-client node with that name and uid.
        new NodeActionTask(tree, null, null, new BanEntry("bob", 1002, 0L), null, ContactMenuFactory.ACTION_BAN_PROPERTIES).performTask();
        assertTrue(tree.shown.isPeerClient());
        assertEquals(1002, tree.shown.getUID());
        assertEquals("bob", tree.shown.getName());
    }
}
