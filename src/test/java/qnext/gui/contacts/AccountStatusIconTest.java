package qnext.gui.contacts;

import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.skin.Skin;

import qnext.client.server.ClientContext;

/**
 * The main window's status icon, which opens the status menu, has art in the shipped skin for
 * each connection type and status it shows (without it the icon is empty and cannot be seen).
 */
public class AccountStatusIconTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shippedSkinHasEveryStatusIcon() throws Exception {
        ClientContext client = new ClientContext(null, null, null, folder.newFolder().getPath() + File.separator, null);
        client.loadSkin(null);
        String[] keys = { "Online", "Open", "Proxy", "Closed", "Away", "NA", "DND", "Busy", "BRB" };
        for (int i = 0; i < keys.length; i++)
            assertNotNull(keys[i], Skin.findImage("Protocol.Account." + keys[i]));
    }
}
