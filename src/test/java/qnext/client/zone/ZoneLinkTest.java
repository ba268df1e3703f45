/*
 * Runs two client contexts in one JVM, alice (101) and bob (202), each listing the other as a
 * friend, and links them through bob's ClientServer on 127.0.0.1. Alice opens bob's zone by uid
 * with a ZonePanel or ZoneManager. The tests then poll with waitFor until the description, the
 * started service clients or the data sent over the link show up on alice's side. Bob sends
 * through the PeerThread his server accepted, so each check crosses the socket. Each test sets the
 * server and link fields so that close() disconnects and shuts them afterwards.
 */
package qnext.client.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
 * opens the link, asks for the zone, the owner's ZoneParser describes it, and the panel's
 * ZoneParser reads the description into the panel's zone; the service's client, named by the
 * owner, is started in the panel and gets what the owner sends, a client only the owner has
 * comes from the owner's codebase; a description of another zone is rejected.
 */
public class ZoneLinkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each test once bob's server starts, so close() shuts it even when an assertion fails.
     */
    private ClientServer server;
    /**
     * Alice's side of the link, taken from a panel, and disconnected before the server closes.
     */
    private PeerThread link;

    @After
    public void close() {
        if (link != null)
            link.disconnect();
        if (server != null)
            server.close();
    }

    /**
     * Builds one side with its account uid and a friend node for the other uid (101 gets 202, 202
     * gets 101), flagged ALLOWEXTERNALPEERZONES and marked known.
     */
    private static ClientContext client(int uid) {
        // no zone window (headless): ZoneManager opens zones without tabs
        ClientContext context = new ClientContext(null, null, null, System.getProperty("java.io.tmpdir") + File.separator, null) {
            public qnext.client.live.LiveContent getLiveZoneWindow() {
                return null;
            }
        };
        context.getAccountManager().getActiveAccount().setId(uid);
        PeerTree tree = context.getAccountManager().getPeerTree();
        PeerNodeClient node = new PeerNodeClient(tree, "contact", uid == 101 ? 202 : 101, PeerNode.ALLOWEXTERNALPEERZONES);
        node.setKnownPeer(true);
        tree.addChild(tree.getFriendsNode(), node);
        return context;
    }

    /**
     * Polls every 20 ms for up to 10 seconds, then checks once more inside the assert. A condition
     * met right at the deadline still passes, and one never met fails as "timed out".
     */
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
        /**
         * These fields are volatile so that values written by the threads delivering data are seen
         * by waitFor polling on the test thread.
         */
        volatile Object received;
        volatile String searched;

        public boolean isStreamable() {
            return true;
        }

        /**
         * Only data beginning with "frame" is kept and answered with true; other data returns
         * false and leaves received unchanged.
         */
        public boolean parseData(BroadcastNode node, Object data) {
            if (!String.valueOf(data).startsWith("frame"))
                return false;
            received = data;
            return true;
        }

        /**
         * Records the panel's "search" parameter, which the tests compare with "frame".
         */
        public void initializeSearchCriteria() {
            searched = api.getParam("search");
        }
    }

    /** A client only the owner has, in a jar of its own: the viewer gets it from the owner */
    private static final String REMOTE_CLIENT = "package zonetest;\n"
        + "public class RemoteClient extends qnext.services.DefaultClient {\n"
        + "  public static volatile Object received;\n"
        + "  public boolean isStreamable() { return true; }\n"
        + "  public boolean parseData(qnext.services.api.BroadcastNode node, Object data) {\n"
        + "    if (!String.valueOf(data).startsWith(\"move\")) return false;\n"
        + "    received = data; return true; }\n"
        + "}\n";

    /**
     * Compiles REMOTE_CLIENT with the JDK compiler against the test class path into dir, and packs
     * the single class file into games.jar. It returns a new instance loaded through a
     * ServiceClassLoader on that jar, so the class is not on the test's own class path.
     */
    private static Object remoteClientTemplate(File dir) throws Exception {
        File source = new File(dir, "zonetest/RemoteClient.java");
        source.getParentFile().mkdirs();
        java.nio.file.Files.write(source.toPath(), REMOTE_CLIENT.getBytes("UTF-8"));
        javax.tools.JavaCompiler javac = javax.tools.ToolProvider.getSystemJavaCompiler();
        assertEquals(0, javac.run(null, null, null, "-nowarn", "-cp", System.getProperty("java.class.path"),
            "-d", dir.getPath(), source.getPath()));
        File jar = new File(dir, "games.jar");
        java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar));
        out.putNextEntry(new java.util.zip.ZipEntry("zonetest/RemoteClient.class"));
        out.write(java.nio.file.Files.readAllBytes(new File(dir, "zonetest/RemoteClient.class").toPath()));
        out.closeEntry();
        out.close();
        // The test's loader is the parent, so DefaultClient and BroadcastNode resolve to the
        // classes the client code uses.
        ClassLoader loader = new qnext.client.ServiceClassLoader(jar, ZoneLinkTest.class.getClassLoader());
        return loader.loadClass("zonetest.RemoteClient").getDeclaredConstructor().newInstance();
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
        // A second instance, of service "games", for which alice registers no client.
        ZoneInstance game = new ZoneInstance(bob, photos);
        game.setServiceName("games");
        photos.addInstance(game);
        bob.getAccountManager().getActiveAccount().getZones().add(photos);
        bob.getClientRegistry().register("photos", new PhotosClient());
        alice.getClientRegistry().register("photos", new PhotosClient());
        // Only bob registers games, with the template from the jar, so alice must get it from bob
        // before the panel has a games client.
        bob.getClientRegistry().register("games", remoteClientTemplate(folder.getRoot()));

        server = new ClientServer(bob);
        ((PeerNodeClient) alice.getAccountManager().getPeerTree().findNodeByUid(202)).setIP("127.0.0.1-" + server.start(0));

        // no link to bob yet: the panel opens one, then asks for the zone (to search it for "frame")
        Hashtable params = new Hashtable();
        params.put("search", "frame");
        // Opens bob's (202) zone by uid with the search parameter; connect must open a link since
        // none exists yet.
        final ZonePanel panel = new ZonePanel(alice.getZoneManager(), 202, "bob", photos.getUID(), "", params);
        assertTrue(panel.connect());
        // The description arrives over the link, so the test waits for both of its service
        // entries.
        waitFor(new Condition() { public boolean holds() { return panel.getZoneData().getServiceCount() == 2; } });
        link = panel.getThread();

        Zone seen = panel.getZoneData();
        assertEquals("Photos", seen.getName());
        assertEquals(photos.getHash(), seen.getHash());
        assertEquals(1, seen.getWeb());
        assertEquals("photos", seen.getService(0).getServiceName());
        assertEquals("album=3", seen.getService(0).getLaunchData());
        assertEquals(0, panel.getLastError());
        // The first thread of bob's server is alice's link seen from bob's end. It attaches to
        // photos only once the zone request is handled, hence the wait.
        final PeerThread taken = (PeerThread) server.getThreads().getThreads()[0];
        waitFor(new Condition() { public boolean holds() { return taken.isAttached(); } });
        assertEquals(taken, photos.getThreads()[0]);

        waitFor(new Condition() { public boolean holds() { return panel.getClient("photos") != null; } });
        final PhotosClient client = (PhotosClient) panel.getClient("photos");
        // The search parameter given to the panel reaches the photos client the panel starts.
        waitFor(new Condition() { public boolean holds() { return "frame".equals(client.searched); } });
        // Data sent from bob's end reaches alice's photos client, whose parseData accepts "frame"
        // data.
        taken.sendString("frame 1");
        waitFor(new Condition() { public boolean holds() { return "frame 1".equals(client.received); } });

        // the games client came from bob's codebase and runs from a zone class loader
        waitFor(new Condition() { public boolean holds() { return panel.getClient("games") != null; } });
        final Object remote = panel.getClient("games");
        // ExternalClassLoader shows that alice loaded the games client from code fetched from bob.
        assertTrue(remote.getClass().getClassLoader() instanceof ZoneClassLoader.ExternalClassLoader);
        taken.sendString("move 7");
        waitFor(new Condition() { public boolean holds() {
            try {
                // Read by reflection, since RemoteClient is compiled at run time and unknown to
                // the test's code. A failed lookup counts as not yet.
                return "move 7".equals(remote.getClass().getField("received").get(null));
            } catch (Exception e) {
                return false;
            }
        } });

        // An unasked description naming uid photos + 1 instead of the opened zone must set error 5
        // and leave Photos as the panel's zone.
        taken.send((Object) new PeerWrapper(102, "<zone><name>Other</name><uid>" + (photos.getUID() + 1)
            + "</uid><web>0</web></zone>", taken.dataKey));
        waitFor(new Condition() { public boolean holds() { return panel.getLastError() != 0; } });
        assertEquals(5, panel.getLastError());
        assertEquals("Photos", panel.getZoneData().getName());
    }

    /** bob's share "Photos" of the service "photos", whose client both have; alice links to bob's server. */
    private Zone photosShared(ClientContext alice, ClientContext bob) throws Exception {
        Zone photos = new Zone(bob);
        photos.setName("Photos");
        ZoneInstance instance = new ZoneInstance(bob, photos);
        instance.setServiceName("photos");
        photos.addInstance(instance);
        bob.getAccountManager().getActiveAccount().getZones().add(photos);
        bob.getClientRegistry().register("photos", new PhotosClient());
        alice.getClientRegistry().register("photos", new PhotosClient());
        server = new ClientServer(bob);
        ((PeerNodeClient) alice.getAccountManager().getPeerTree().findNodeByUid(202)).setIP("127.0.0.1-" + server.start(0));
        return photos;
    }

    @Test
    public void viewerOfAnEditedZoneOpensItsNewVersion() throws Exception {
        ClientContext alice = client(101);
        ClientContext bob = client(202);
        Zone photos = photosShared(alice, bob);
        final ZonePanel panel = new ZonePanel(alice.getZoneManager(), 202, "bob", photos.getUID(), "", null);
        assertTrue(panel.connect());
        waitFor(new Condition() { public boolean holds() { return panel.getClient("photos") != null; } });
        link = panel.getThread();
        final Object opened = panel.getClient("photos");

        // bob renames the share: the editor's new version of the zone replaces it and is synced
        Zone edited = new Zone(bob);
        // The edit keeps photos' uid and names photos as its source. After the sync, alice's link
        // must move from the older zone to it.
        edited.setUID(photos.getUID());
        edited.setName("Holiday");
        edited.setSource(photos);
        ZoneInstance again = new ZoneInstance(bob, edited);
        again.setServiceName("photos");
        edited.addInstance(again);
        bob.getAccountManager().getActiveAccount().getZones().add(edited);
        bob.syncZone(bob.getAccountManager().getPeerTree().getWorldNetworkNode(), edited, true, false, true);

        // alice's view follows: its link serves the new version, its client starts again (and opens it)
        waitFor(new Condition() { public boolean holds() {
            // A client other than the one first opened shows that the panel started its client
            // again for the new version.
            return panel.getClient("photos") != null && panel.getClient("photos") != opened; } });
        assertEquals("Holiday", panel.getZoneData().getName());
        // Alice's one link now belongs to the edited zone, and none remains on photos.
        assertEquals(1, edited.getThreads().length);
        assertEquals(0, photos.getThreads().length);
    }

    @Test
    public void linkSearchingAnOpenZoneHasItsClientSearch() throws Exception {
        ClientContext alice = client(101);
        ClientContext bob = client(202);
        Zone photos = photosShared(alice, bob);
        // ZoneManager.open creates and returns the panel; the cast shows it is a ZonePanel.
        final ZonePanel panel = (ZonePanel) alice.getZoneManager().open(202, photos.getUID(), "Photos", null, false);
        waitFor(new Condition() { public boolean holds() { return panel.getClient("photos") != null; } });
        link = panel.getThread();
        final PhotosClient client = (PhotosClient) panel.getClient("photos");

        // its tab is open: qn://202/Photos?search=frame finds that panel, whose client searches
        Hashtable params = new Hashtable();
        params.put("search", "frame");
        // A second open of the same owner and zone returns the panel already open and passes it
        // the search.
        assertEquals(panel, alice.getZoneManager().open(202, photos.getUID(), "Photos", params, false));
        waitFor(new Condition() { public boolean holds() { return "frame".equals(client.searched); } });
    }

    /** A zone's service (as the file share answers): it sends its content to the user who asks */
    public static class ContentServer extends qnext.services.DefaultServer {
        /**
         * Holds the serverData given at start, which is the instance's launch data; below it is
         * the zone's name.
         */
        private String content;

        public String getIdentification() {
            return "photos";
        }

        public String getClientIdentification() {
            return "photos";
        }

        public boolean initializeService(String configurationData, String serverData) {
            content = serverData;
            return true;
        }

        /**
         * Answers only "list": the && skips the broadcast for other data, and the reply is
         * addressed to the active thread id of the asking node.
         */
        public boolean parseData(BroadcastNode node, Object data) {
            return "list".equals(data) && api.broadcast("frame " + content, api.getActiveThreadID(node), 0);
        }
    }

    @Test
    public void twoZonesOfOneOwnerOpenAtOnceEachShowTheirOwnContent() throws Exception {
        ClientContext alice = client(101);
        ClientContext bob = client(202);
        // the owner's service is loaded as the plug-ins are, by a ServiceClassLoader
        qnext.client.ServiceClassLoader loader = new qnext.client.ServiceClassLoader(
            new File(ContentServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()), getClass().getClassLoader());
        // ContentServer comes from a ServiceClassLoader over the test classes location, as
        // plug-ins do. addPackage names ContentServer's own package.
        loader.addPackage("qnext.client.zone");
        qnext.services.support.PluginLoader.register(bob, loader.loadClass(ContentServer.class.getName()).getDeclaredConstructor().newInstance());
        bob.getClientRegistry().register("photos", new PhotosClient());
        alice.getClientRegistry().register("photos", new PhotosClient());
        ZonePanel[] panels = new ZonePanel[2];
        server = new ClientServer(bob);
        ((PeerNodeClient) alice.getAccountManager().getPeerTree().findNodeByUid(202)).setIP("127.0.0.1-" + server.start(0));
        // Two zones of one owner, each with one photos instance whose launch data is its name
        // (Docs, Files), and a panel connected for each.
        for (int i = 0; i < 2; i++) {
            Zone zone = new Zone(bob);
            zone.setName(i == 0 ? "Docs" : "Files");
            ZoneInstance instance = new ZoneInstance(bob, zone);
            instance.setServiceName("photos");
            instance.setLaunchData(zone.getName());
            zone.addInstance(instance);
            bob.getAccountManager().getActiveAccount().getZones().add(zone);
            final ZonePanel panel = new ZonePanel(alice.getZoneManager(), 202, "bob", zone.getUID(), "", null);
            panels[i] = panel;
            assertTrue(panel.connect());
            waitFor(new Condition() { public boolean holds() { return panel.getClient("photos") != null; } });
        }
        // Panel 0's link is kept for close(), and panel 1 is closed at the end.
        link = panels[0].getThread();

        // each panel's client asks its zone's service and gets that zone's content
        for (int i = 0; i < 2; i++) {
            final PhotosClient client = (PhotosClient) panels[i].getClient("photos");
            final String expected = i == 0 ? "frame Docs" : "frame Files";
            // Each panel sends "list" on its own link and must get back "frame" with its own
            // zone's name, so the two open zones do not answer with each other's content.
            panels[i].getThread().sendString("list");
            waitFor(new Condition() { public boolean holds() { return expected.equals(client.received); } });
        }
        panels[1].close();
    }
}
