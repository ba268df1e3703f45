package qnext.client.server;

import static org.junit.Assert.assertEquals;

import com.zalrelix.skin.Skin;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A skin variant chosen by its id applies the installation's theme of that name (found by the
 * themes menu's loader) to the skin's colours; "default" puts the skin's own colours back.
 */
public class ClientThemeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void installedThemeRecoloursTheSkinUntilDefaultIsChosen() throws Exception {
        File themes = folder.newFolder("resources", "themes");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(themes, "blue.jar")));
        out.putNextEntry(new ZipEntry("theme.properties"));
        out.write("name=blue\nMenu.Background=#dfe8ff\n".getBytes("UTF-8"));
        out.close();
        ClientContext context = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
        context.skin = new Skin(null, ClientContext.SKIN_PATH);
        Color own = context.skin.resolveColor("Menu.Background", null);
        // the choice is kept in the user's qnext.properties, put back afterwards
        File settings = new File(ClientContext.getUserHome() + "qnext.properties");
        byte[] kept = settings.isFile() ? Files.readAllBytes(settings.toPath()) : null;
        try {
            context.loadSubskin("blue");
            assertEquals(new Color(0xdfe8ff), context.skin.resolveColor("Menu.Background", null));
            assertEquals("blue", context.getClientSettings().getSkinSettings().getSubskinID());

            context.loadSubskin("default");
            assertEquals(own, context.skin.resolveColor("Menu.Background", null));
            assertEquals("default", context.getClientSettings().getSkinSettings().getSubskinID());
        } finally {
            if (kept != null)
                Files.write(settings.toPath(), kept);
            else
                settings.delete();
        }
    }
}
