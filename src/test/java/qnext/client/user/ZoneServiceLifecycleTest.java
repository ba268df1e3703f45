package qnext.client.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;
import qnext.services.DefaultServer;
import qnext.services.api.BroadcastNode;
import qnext.services.proxy.ProxyCallWorker;
import qnext.services.support.PluginLoader;

/**
 * A peer that views a zone is served by the zone's service: a service object of the instance's
 * own is started with the instance's data, told of the peer's link, gets what the peer sends, and
 * is told again when the link
 * closes; the zone's services close with it (the PeerService life-cycle through ProxyCallWorker).
 */
public class ZoneServiceLifecycleTest {

    static final List calls = Collections.synchronizedList(new ArrayList());

    /** a service that notes its life-cycle calls */
    public static class NotingServer extends DefaultServer {
        public String getIdentification() {
            return "NOTESRV";
        }

        public boolean initializeService(String configurationData, String serverData) {
            calls.add("init " + configurationData + " " + serverData);
            return super.initializeService(configurationData, serverData);
        }

        public void threadAdded(BroadcastNode node, int threadId) {
            calls.add("added " + threadId + " " + node.getActiveThreadID());
        }

        public void threadRemoved(BroadcastNode node, int threadId) {
            calls.add("removed " + threadId);
        }

        public boolean parseData(BroadcastNode node, Object data) {
            calls.add("data " + data + " " + node.getActiveThreadID());
            return true;
        }

        public void closeService() {
            calls.add("closed");
        }
    }

    /** a service call that hangs ends for the caller once its timeout has passed, as a failure */
    @Test(timeout = 5000)
    public void hangingServiceCallEndsAtItsTimeout() {
        final CountDownLatch release = new CountDownLatch(1);
        DefaultServer hanging = new DefaultServer() {
            public void closeService() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
        };
        try {
            assertFalse(new ProxyCallWorker(hanging, ProxyCallWorker.SERVICE_CLOSE, 200).executeAndWait().succeeded);
        } finally {
            release.countDown();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void viewingPeerIsServedByTheZonesOwnStartedService() throws Exception {
        ClientContext context = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
        NotingServer template = new NotingServer();
        PluginLoader.register(context, template);
        Zone zone = new Zone(context);
        ZoneInstance instance = new ZoneInstance(context, zone);
        instance.setServiceName("NOTESRV");
        instance.setLaunchData("content");
        instance.setSessionData("session");
        zone.addInstance(instance);

        PeerThread link = new PeerThread(context, null, new HostPort[0], 77, 0, false, 0);
        zone.attachThread(link);
        assertEquals(Arrays.asList("init session content", "added 77 77"), calls);
        assertNotSame(template, instance.startService());
        assertSame(instance.startService(), instance.startService());
        // what the viewer's client sends goes to the zone's service; a link that views nothing, nowhere
        assertTrue(zone.parseData(link, "001"));
        assertEquals("data 001 77", calls.get(calls.size() - 1));
        assertFalse(zone.parseData(new PeerThread(context, null, new HostPort[0], 78, 0, false, 0), "001"));

        // a link to no address ends at once, and the zone's service hears of it
        link.start();
        link.join(10000);
        assertEquals("removed 77", calls.get(calls.size() - 1));
        assertEquals(0, zone.getThreads().length);

        zone.stopServices();
        assertEquals("closed", calls.get(calls.size() - 1));
    }

    /** a viewer detached from the zone is not reported removed again when its link closes */
    @Test
    public void detachedViewerIsRemovedOnce() throws Exception {
        ClientContext context = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
        PluginLoader.register(context, new NotingServer());
        Zone zone = new Zone(context);
        ZoneInstance instance = new ZoneInstance(context, zone);
        instance.setServiceName("NOTESRV");
        zone.addInstance(instance);
        PeerThread link = new PeerThread(context, null, new HostPort[0], 79, 0, false, 0);
        try {
            zone.attachThread(link);
            zone.detachThreads();
            link.start();
            link.join(10000);
            assertEquals(1, Collections.frequency(calls, "removed 79"));
        } finally {
            zone.stopServices();
            calls.clear();
        }
    }
}
