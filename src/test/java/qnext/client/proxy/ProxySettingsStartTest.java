/*
 * Exercises the ProxySettings singleton, whose state all four tests share, so each test resets the
 * fields it set in a finally block. The first saves an authenticating HTTP proxy, blanks the
 * settings in memory and lets a new ClientContext read proxy.xml back. The next two load proxy.xml
 * through ProxyConfigReader and check that the UPnP mode and the ports stay apart. The last calls
 * the authenticator hook directly with a server's request and a proxy's request.
 */
package qnext.client.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.utility.Toolbox;

import qnext.client.Bootstrap;
import qnext.client.redirect.Redirect;
import qnext.client.server.ClientContext;
import qnext.server.stub.StubServer;

/**
 * The HTTP proxy of Tools > Connection is written to proxy.xml, read again at the next start, and
 * carries the server's requests: the server stand-in, which also answers requests in a proxy's
 * absolute form, stands as the proxy, and the server named is not there. The proxy's user and
 * password come back with it, the password not kept in plain text. As the default authenticator
 * the settings hand these only to a proxy that asks, and only while the proxy authenticates. The
 * UPnP mode of proxy.xml is read as the UPnP mode, not as the TCP port, and a monitor port set is
 * saved as the outgoing port and read back as it, the UPnP mode left as it was.
 */
public class ProxySettingsStartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedProxyIsReadAtTheStartAndCarriesTheServersRequests() throws Exception {
        // The StubServer on a free port serves as the proxy that the saved settings point at.
        StubServer proxyServer = new StubServer(null);
        proxyServer.start(0);
        SecurityManager before = System.getSecurityManager();
        String home = System.getProperty("user.home");
        // Points user.home at a temporary folder and makes Toolbox read it again, so saving the
        // settings writes under that folder and not under the real home; finally puts both back.
        System.setProperty("user.home", folder.newFolder("home").getPath());
        Toolbox.setUserHome();
        Bootstrap.initialize();
        ProxySettings settings = ProxySettings.getInstance();
        try {
            String install = folder.getRoot().getPath() + File.separator;
            settings.setProxyActive(true);
            settings.setProxyType(ProxySettings.TYPE_HTTP);
            settings.setHost("127.0.0.1");
            settings.setPort(proxyServer.getPort());
            settings.setAuthenticate(true);
            settings.setUsername("proxy-user");
            settings.setPassword("proxy-secret");
            // saveConfig writes proxy.xml; the settings are then blanked, so the values asserted
            // after the next start can only come from the file.
            settings.saveConfig(new ClientContext(null, null, null, install, null), null);
            settings.setProxyActive(false);
            settings.setHost("");
            settings.setUsername("");
            settings.setPassword("");
            // The file must not hold the password as typed, even though it is read back below.
            String xml = new String(Files.readAllBytes(new File(ClientContext.getSettingsPath() + "proxy.xml").toPath()), "UTF-8");
            assertFalse(xml.contains("proxy-secret"));

            // Constructing a ClientContext reads proxy.xml into the singleton; the object itself
            // is not kept.
            new ClientContext(null, null, null, install, null);
            assertTrue(settings.isProxyActive());
            assertEquals("127.0.0.1", settings.getHost());
            PasswordAuthentication auth = settings.getPasswordAuthentication();
            assertEquals("proxy-user", auth.getUserName());
            assertEquals("proxy-secret", new String(auth.getPassword()));
            Redirect redirect = new Redirect();
            // The request is answered only through the proxy settings just loaded, which point at
            // proxyServer.
            redirect.setServer("http://127.0.0.1:9");
            assertEquals(1, redirect.getTranslatedLanguages().getErrorCode());
        } finally {
            settings.setProxyActive(false);
            settings.setAuthenticate(false);
            settings.setUsername("");
            settings.setPassword("");
            // Clears the cached proxy object by reflection, so later code does not reuse the proxy
            // built from this test's settings.
            Field cached = ProxySettings.class.getDeclaredField("proxy");
            cached.setAccessible(true);
            cached.set(settings, null);
            System.setSecurityManager(before);
            System.setProperty("user.home", home);
            Toolbox.setUserHome();
            proxyServer.stop();
        }
    }

    @Test
    public void upnpModeOfProxyXmlIsReadAsTheUpnpModeAndLeavesTheTcpPort() throws Exception {
        SecurityManager before = System.getSecurityManager();
        Bootstrap.initialize();
        ProxySettings settings = ProxySettings.getInstance();
        try {
            File xml = folder.newFile("proxy.xml");
            // A minimal proxy.xml with only the UPnP mode and the static TCP port, given different
            // values (2 and 5300) so a mix-up shows.
            Files.write(xml.toPath(), ("<qnext><connection><upnp>2</upnp><static><port><tcp>5300</tcp></port></static>"
                    + "</connection></qnext>").getBytes("UTF-8"));
            assertTrue(new ProxyConfigReader().load(xml.getPath()));
            assertEquals(2, settings.getUpnpMode());
            assertEquals(5300, settings.getTcpPort());
            // Changing the mode afterwards must leave the TCP port at 5300.
            settings.setUpnpMode(1);
            assertEquals(1, settings.getUpnpMode());
            assertEquals(5300, settings.getTcpPort());
        } finally {
            settings.setUpnpMode(0);
            settings.setTcpPort(0);
            System.setSecurityManager(before);
        }
    }

    @Test
    public void monitorPortIsSavedAndReadAsTheOutgoingPortAndLeavesTheUpnpMode() throws Exception {
        SecurityManager before = System.getSecurityManager();
        String home = System.getProperty("user.home");
        System.setProperty("user.home", folder.newFolder("home").getPath());
        Toolbox.setUserHome();
        Bootstrap.initialize();
        ProxySettings settings = ProxySettings.getInstance();
        try {
            ClientContext context = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
            // Mode 2 and port 5400 are saved, set to 0 in memory, then reloaded from the file; the
            // monitor port comes back as the outgoing port.
            settings.setUpnpMode(2);
            settings.setMonitorPort(5400);
            settings.saveConfig(context, null);
            settings.setUpnpMode(0);
            settings.setMonitorPort(0);
            assertTrue(new ProxyConfigReader().load(ClientContext.getSettingsPath() + "proxy.xml"));
            assertEquals(2, settings.getUpnpMode());
            assertEquals(5400, settings.getOutgoingPort());
        } finally {
            // Sets both fields back to 0 so the other tests start from the defaults.
            settings.setUpnpMode(0);
            settings.setMonitorPort(0);
            System.setSecurityManager(before);
            System.setProperty("user.home", home);
            Toolbox.setUserHome();
        }
    }

    @Test
    public void credentialsGoOnlyToAProxyThatAsksWhileTheProxyAuthenticates() throws Exception {
        SecurityManager before = System.getSecurityManager();
        Bootstrap.initialize();
        ProxySettings settings = ProxySettings.getInstance();
        try {
            settings.setAuthenticate(true);
            settings.setUsername("proxy-user");
            settings.setPassword("proxy-secret");
            URL page = new URL("http://www.example.org/private/");
            // This request comes from a web server (RequestorType.SERVER), so it gets null even
            // though authentication is on.
            assertNull(settings.requestPasswordAuthenticationInstance("www.example.org", null, 80, "http",
                    "private pages", "basic", page, Authenticator.RequestorType.SERVER));
            PasswordAuthentication auth = settings.requestPasswordAuthenticationInstance("127.0.0.1", null, 3128,
                    "http", "proxy", "basic", page, Authenticator.RequestorType.PROXY);
            assertEquals("proxy-user", auth.getUserName());
            assertEquals("proxy-secret", new String(auth.getPassword()));
            // With authentication switched off, even a proxy's request gets null.
            settings.setAuthenticate(false);
            assertNull(settings.requestPasswordAuthenticationInstance("127.0.0.1", null, 3128, "http", "proxy",
                    "basic", page, Authenticator.RequestorType.PROXY));
        } finally {
            settings.setAuthenticate(false);
            settings.setUsername("");
            settings.setPassword("");
            System.setSecurityManager(before);
        }
    }
}
