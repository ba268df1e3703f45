package qnext.client.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.VersionCatalogLoader;
import qnext.client.catalog.VersionEntry;
import qnext.client.redirect.Redirect;
import qnext.client.server.ClientContext;
import qnext.server.stub.StubServer;

/**
 * The version check against the server stand-in: a newer version of an installed jar is offered
 * with its own version, downloaded from the server and installed in its place.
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

    @Test
    public void newerJarOfTheServerIsOfferedDownloadedAndInstalled() throws Exception {
        File data = folder.newFolder("data");
        new File(data, "update").mkdirs();
        jar(new File(data, "update/qnext.jar"), "1.10");
        String install = folder.newFolder("install").getPath() + File.separator;
        jar(new File(install + "qnext.jar"), "1.9");
        StubServer server = new StubServer(data);
        server.start(0);
        try {
            ClientContext context = new ClientContext(null, new JarVerifier(install), null, install, null);
            ((Redirect) context.server).setServer("http://127.0.0.1:" + server.getPort());
            VersionCatalogLoader loader = new VersionCatalogLoader(context);
            assertTrue(loader.loadVersions());
            VersionEntry update = VersionCheck.findOutdated(loader.getCatalog(), context.getVerifier());
            assertEquals("1.10", update.getVersion());

            assertTrue(VersionCheck.install(context, update));
            assertEquals("1.10", context.getVerifier().getJarInfo("qnext.jar").getVersion());
            assertNull(VersionCheck.findOutdated(loader.getCatalog(), context.getVerifier()));
        } finally {
            server.stop();
        }
    }
}
