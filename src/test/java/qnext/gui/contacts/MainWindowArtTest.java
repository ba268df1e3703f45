package qnext.gui.contacts;

import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.skin.Skin;

import qnext.client.server.ClientContext;

/**
 * The main window's clickable icons have art in the shipped skin (without it an icon is empty and
 * cannot be seen or clicked): the status icon, which opens the status menu, for each connection
 * type and status it shows; the contact search's icon, whose cancel form clears the search; the
 * mark of the status menu's current status.
 */
public class MainWindowArtTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shippedSkinHasTheIconsOfStatusAndSearch() throws Exception {
        ClientContext client = new ClientContext(null, null, null, folder.newFolder().getPath() + File.separator, null);
        client.loadSkin(null);
        String[] keys = { "Protocol.Account.Online", "Protocol.Account.Open", "Protocol.Account.Proxy",
            "Protocol.Account.Closed", "Protocol.Account.Away", "Protocol.Account.NA", "Protocol.Account.DND",
            "Protocol.Account.Busy", "Protocol.Account.BRB", "Input.Search", "Input.Cancel", "Image.Menu.Check" };
        for (int i = 0; i < keys.length; i++)
            assertNotNull(keys[i], Skin.findImage(keys[i]));
    }
}
