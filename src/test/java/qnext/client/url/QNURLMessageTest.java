package qnext.client.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.skin.SkinRegistry;

import qnext.client.server.ClientContext;

/**
 * File > Open a Qnext URL: a well formed qn:// link names the user and the share; a malformed
 * one is refused with the shipped string of its fault (not a raw key), naming the link.
 */
public class QNURLMessageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void malformedLinksAreRefusedInWords() throws Exception {
        ClientContext client = new ClientContext(null, null, null, folder.newFolder().getPath() + File.separator, null);
        client.loadSkin(null);
        new SkinRegistry(client.skin).loadLanguage("qnext");
        QNURL url = new QNURL(client, "qn://1004/Photos");
        assertEquals(1004, url.getUID());
        assertEquals("Photos", url.getZone());

        String[] bad = { "1004/Photos", "http://1004/Photos", "qn://1004", "qn://ben/Photos", "qn://0/Photos" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new QNURL(client, bad[i]);
                fail(bad[i]);
            } catch (QNURLException e) {
                assertFalse(e.getMessage(), e.getMessage().startsWith("qnurl."));
                assertTrue(e.getMessage(), e.getMessage().endsWith(bad[i]));
            }
        }
    }
}
