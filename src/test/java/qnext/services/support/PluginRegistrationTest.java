/*
 * Starts a ClientContext over an empty temporary folder, then looks up peer node APIs by name
 * while Bootstrap.initialize is in effect. It then checks the service, client and configuration
 * registries for the file share and the photo share.
 */
package qnext.services.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.Bootstrap;
import qnext.client.ServiceClassLoader;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerService;
import qnext.client.server.ClientContext;
import qnext.peernode.message.InstantMessageAPI;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.peernode.transfer.TransferNode;

/**
 * The start's "start services" step (ClientContext.initializeServer) loads the plug-ins, and the
 * program's own lookups return them: the peer node menus by name through
 * PeerNodeAPI.accessPeerNodeAPI, the file and photo shares' services, clients and configurations
 * by identification, each share's classes from a ServiceClassLoader over the client's own code.
 */
public class PluginRegistrationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startRegistersThePlugInsTheLookupsReturn() throws Exception {
        // The base path is the temporary root plus a separator; every other constructor argument
        // is null.
        ClientContext context = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
        assertTrue(context.initializeServer());
        assertTrue(context.isServerRunning());

        // The security manager in force is saved and put back in the finally block, whatever
        // Bootstrap.initialize sets. The rest of this test and later tests run under the earlier
        // one.
        SecurityManager before = System.getSecurityManager();
        Bootstrap.initialize();
        try {
            assertTrue(PeerNodeAPI.accessPeerNodeAPI(context, "Instant Message") instanceof InstantMessageAPI);
            PeerNodeAPI transfer = PeerNodeAPI.accessPeerNodeAPI(context, "File Transfer");
            assertTrue(transfer instanceof FileTransferAPI);
            // The menu made from the lower-case "file transfer" holds the very instance the lookup
            // returned, so both reach one shared API object.
            assertSame(transfer, ((TransferNode) context.createPeerNodeMenu("file transfer")).getPeerNodeAPI());
            // A name with no plug-in gives null rather than an exception.
            assertNull(PeerNodeAPI.accessPeerNodeAPI(context, "Video Conference"));
        } finally {
            System.setSecurityManager(before);
        }

        PeerService share = (PeerService) context.getServiceRegistry().getService("PLFTSRV");
        assertNotNull(share);
        // The share's class came from a ServiceClassLoader, not from the loader of the test's own
        // classes.
        assertTrue(share.getClass().getClassLoader() instanceof ServiceClassLoader);
        assertEquals("PLFTCLNT", share.getClientIdentification());
        assertNotNull(context.getClientRegistry().getClient("PLFTCLNT"));
        assertNotNull(context.getConfigurations().getConfiguration("PLFTCFG"));
        // createService builds a fresh instance rather than handing back the registered one. Its
        // class object is the same, so it comes from the same loader.
        PeerService own = context.createService("PLFTSRV");
        assertNotSame(share, own);
        assertSame(share.getClass(), own.getClass());

        PeerService photos = (PeerService) context.getServiceRegistry().getService("PLPHTSRV");
        assertNotNull(photos);
        assertEquals("PLPHTCLNT", photos.getClientIdentification());
        assertNotNull(context.getClientRegistry().getClient("PLPHTCLNT"));
        // The photo share's configuration is found through the id the service reports, not a fixed
        // one.
        assertNotNull(context.getConfigurations().getConfiguration(photos.getConfigurationIdentification()));
    }
}
