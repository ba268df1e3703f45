/*
 * Builds a file transfer node on a fresh context whose public shell field is replaced by a link
 * that records the path it is asked to open and reports success. The explore action with argument
 * 1004 must return TRUE and hand the user's home folder to that link. An unknown action returns
 * null.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.dependent.NativeLink;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.server.ClientContext;
import qnext.services.api.PeerMenuAPI;

/**
 * A contact row's "Open the files folder" asks the "File Transfer" node to explore: the folder its
 * files arrive in (the home folder) goes to the desktop.
 */
public class FileTransferExploreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exploreShowsTheDownloadFolder() throws Exception {
        ClientContext context = new ClientContext(null, null, null, folder.newFolder().getPath() + File.separator, null);
        final String[] shown = { null };
        // The replacement shell records the path it is given instead of opening it on the desktop.
        java.lang.reflect.Field shell = ClientContext.class.getField("shell");
        shell.setAccessible(true);
        shell.set(context, new NativeLink(null, false) {
            public boolean activateResource(String path) {
                shown[0] = path;
                return true;
            }
        });
        TransferNode transfer = new TransferNode();
        transfer.setAPI(new PeerMenuAPI(context));
        PeerNodeAPI api = transfer.getPeerNodeAPI();
        // The home folder is created if missing, so explore has an existing folder to show.
        new File(System.getProperty("user.home")).mkdirs();
        assertEquals(Boolean.TRUE, api.perform(new Object[] { "explore", Integer.valueOf(1004) }));
        assertEquals(System.getProperty("user.home"), shown[0]);
        assertNull(api.perform(new Object[] { "other" }));
    }
}
