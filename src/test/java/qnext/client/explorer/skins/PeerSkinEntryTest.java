package qnext.client.explorer.skins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrelix.skin.Skin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Skins page lists a skin jar by the name its skin.xml gives (a jar without one is left
 * out); opening the entry loads the skin from the jar, its variants included, while the skin in
 * use stays the current one.
 */
public class PeerSkinEntryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File jar(String name, String skinXml) throws Exception {
        File file = new File(folder.getRoot(), name);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        if (skinXml != null) {
            out.putNextEntry(new ZipEntry("skin.xml"));
            out.write(skinXml.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.putNextEntry(new ZipEntry("images/readme.txt"));
        out.write("x".getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        return file;
    }

    @Test
    public void skinJarIsListedByItsNameAndLoadedWithItsVariants() throws Exception {
        File blue = jar("blue.jar", "<skin name=\"Blue\" description=\"Cool\"><subskin id=\"night\" name=\"Night\"/></skin>");
        SkinEntry entry = new SkinEntry(blue, 1, null, false);
        assertTrue(entry.isValid());
        assertEquals("Blue", entry.getDeskItem().getText());
        assertFalse(new SkinEntry(jar("empty.jar", null), 2, null, false).isValid());

        Skin before = Skin.getCurrent();
        Skin skin = entry.getSkin();
        assertEquals("Blue", skin.getName());
        assertEquals(1, skin.getSubskins().length);
        assertEquals("night", skin.getSubskins()[0].getID());
        assertTrue(new File(folder.getRoot(), "blue/images/readme.txt").isFile());
        assertSame(before, Skin.getCurrent());
        assertSame(skin, entry.getSkin());
    }
}
