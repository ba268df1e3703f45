package qnext.client.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.Bootstrap;
import qnext.client.redirect.Redirect;
import qnext.client.server.ClientContext;
import qnext.server.stub.StubServer;

/**
 * The HTTP proxy of Tools > Connection is written to proxy.xml, read again at the next start, and
 * carries the server's requests: the server stand-in, which also answers requests in a proxy's
 * absolute form, stands as the proxy, and the server named is not there.
 */
public class ProxySettingsStartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedProxyIsReadAtTheStartAndCarriesTheServersRequests() throws Exception {
        StubServer proxyServer = new StubServer(null);
        proxyServer.start(0);
        SecurityManager before = System.getSecurityManager();
        Bootstrap.initialize();
        File file = new File(ClientContext.getSettingsPath() + "proxy.xml");
        byte[] kept = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        ProxySettings settings = ProxySettings.getInstance();
        try {
            String install = folder.getRoot().getPath() + File.separator;
            settings.setUpnp(true);
            settings.setProxyType(ProxySettings.TYPE_HTTP);
            settings.setHost("127.0.0.1");
            settings.setPort(proxyServer.getPort());
            settings.saveConfig(new ClientContext(null, null, null, install, null), null);
            settings.setUpnp(false);
            settings.setHost("");

            new ClientContext(null, null, null, install, null);
            assertTrue(settings.isProxyActive());
            assertEquals("127.0.0.1", settings.getHost());
            Redirect redirect = new Redirect();
            redirect.setServer("http://127.0.0.1:9");
            assertEquals(1, redirect.getTranslatedLanguages().getErrorCode());
        } finally {
            settings.setUpnp(false);
            Field cached = ProxySettings.class.getDeclaredField("proxy");
            cached.setAccessible(true);
            cached.set(settings, null);
            if (kept != null)
                Files.write(file.toPath(), kept);
            else
                file.delete();
            System.setSecurityManager(before);
            proxyServer.stop();
        }
    }
}
