package qnext.peernode.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.server.ClientContext;
import qnext.services.api.PeerMenuAPI;

/**
 * A contact row's "Open the files folder" asks the "File Transfer" node to explore: the folder its
 * files arrive in goes to the desktop (which a machine without a desktop, as here, cannot show).
 */
public class FileTransferExploreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exploreShowsTheDownloadFolder() throws Exception {
        ClientContext context = new ClientContext(null, null, null, folder.newFolder().getPath() + File.separator, null);
        TransferNode transfer = new TransferNode();
        transfer.setAPI(new PeerMenuAPI(context));
        PeerNodeAPI api = transfer.getPeerNodeAPI();
        assertEquals(Boolean.FALSE, api.perform(new Object[] { "explore", Integer.valueOf(1004) }));
        assertNull(api.perform(new Object[] { "other" }));
    }
}
