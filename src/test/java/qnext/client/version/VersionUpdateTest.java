package qnext.client.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.Allocate;
import qnext.client.ControlKeys;
import qnext.client.Qnext;
import qnext.client.VersionCatalogLoader;
import qnext.client.catalog.VersionEntry;
import qnext.client.redirect.Redirect;
import qnext.client.server.ClientContext;
import qnext.server.stub.StubServer;

/**
 * The version check against the server stand-in: a newer version of an installed jar is offered
 * (as version 1, the list's update-only flag) and downloaded from the server; the download must
 * pass the client's jar check, so a client without a key (as run from its classes folder) refuses
 * an unsigned jar and keeps the installed one.
 */
public class VersionUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void jar(File file, String version) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        new JarOutputStream(new FileOutputStream(file), manifest).close();
    }

    /** The main window as the classes folder gives it: its control keys hold no key. */
    private static Qnext keylessClient() throws Exception {
        Qnext main = Allocate.instance(Qnext.class);
        Field keys = Qnext.class.getDeclaredField("controlKeys");
        keys.setAccessible(true);
        keys.set(main, new ControlKeys());
        return main;
    }

    @Test
    public void newerJarOfTheServerIsOfferedDownloadedAndRefusedUnsigned() throws Exception {
        File data = folder.newFolder("data");
        new File(data, "update").mkdirs();
        jar(new File(data, "update/qnext.jar"), "1.10");
        String install = folder.newFolder("install").getPath() + File.separator;
        jar(new File(install + "qnext.jar"), "0.9");
        StubServer server = new StubServer(data);
        server.start(0);
        try {
            ClientContext context = new ClientContext(keylessClient(), new JarVerifier(install), null, install, null);
            ((Redirect) context.server).setServer("http://127.0.0.1:" + server.getPort());
            VersionCatalogLoader loader = new VersionCatalogLoader(context);
            assertTrue(loader.loadVersions());
            VersionEntry update = VersionCheck.findOutdated(loader.getCatalog(), context.getVerifier());
            assertEquals("1", update.getVersion());

            assertFalse(VersionCheck.install(context, update));
            assertEquals("0.9", context.getVerifier().getJarInfo("qnext.jar").getVersion());
            assertFalse(new File(install + "qnext.jar.new").exists());
        } finally {
            server.stop();
        }
    }
}
