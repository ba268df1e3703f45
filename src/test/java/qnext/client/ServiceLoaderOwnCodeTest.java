package qnext.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.security.AllPermission;

import org.junit.Test;

/**
 * A service that stands in the client's own jar (or classes folder) is loaded by a
 * ServiceClassLoader over that location, as the plug-in loader does: the service's package comes
 * from the service loader with the client's permissions, other packages from the client's own
 * loader, and the service's entries are read through the loader.
 */
public class ServiceLoaderOwnCodeTest {

    @Test
    public void servicePackageLoadsFromTheClientsOwnCode() throws Exception {
        File root = new File(ServiceClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ClassLoader parent = ServiceLoaderOwnCodeTest.class.getClassLoader();
        ServiceClassLoader loader = new ServiceClassLoader(root, parent);
        loader.addPackage("qnext.client.redirect.json");

        Class service = Class.forName("qnext.client.redirect.json.JsonParser", true, loader);
        assertSame(loader, service.getClassLoader());
        assertNotSame(Class.forName("qnext.client.redirect.json.JsonParser", true, parent), service);
        assertTrue(service.getProtectionDomain().implies(new AllPermission()));
        assertSame(parent, Class.forName("qnext.client.internal.ServerResponse", true, loader).getClassLoader());

        InputStream in = parent.getResourceAsStream("qnext/client/redirect/json/JsonParser.class");
        byte[] expected = in.readAllBytes();
        in.close();
        assertArrayEquals(expected, loader.loadResourceBytes("qnext.client.redirect.json.JsonParser", true));
        assertEquals(-1L, loader.getResourceTime("qnext/client/redirect/json/Missing.txt", false));
    }
}
