package qnext.services.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.Bootstrap;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerService;
import qnext.client.server.ClientContext;
import qnext.peernode.transfer.TransferNode;
import qnext.services.DefaultServer;

/**
 * The plug-ins the start registers are what the program's own lookups return: a peer node menu
 * by its name through PeerNodeAPI.accessPeerNodeAPI and the plug-in API, a service by its
 * identification through the service registry, and a service object of its own for a zone.
 */
public class PluginRegistrationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void registeredPlugInsAreWhatTheLookupsReturn() throws Exception {
        ClientContext context = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
        TransferNode transfer = new TransferNode();
        DefaultServer service = new DefaultServer();
        assertTrue(PluginLoader.register(context, transfer));
        assertTrue(PluginLoader.register(context, service));

        SecurityManager before = System.getSecurityManager();
        Bootstrap.initialize();
        try {
            assertSame(transfer.getPeerNodeAPI(), PeerNodeAPI.accessPeerNodeAPI(context, "File Transfer"));
            assertNull(PeerNodeAPI.accessPeerNodeAPI(context, "Video Conference"));
        } finally {
            System.setSecurityManager(before);
        }
        assertSame(transfer, context.createPeerNodeMenu("file transfer"));
        assertSame(service, context.getServiceRegistry().getService("DEFAULTSERVER"));
        PeerService own = context.createService("DEFAULTSERVER");
        assertNotSame(service, own);
        assertEquals(DefaultServer.class, own.getClass());
    }
}
