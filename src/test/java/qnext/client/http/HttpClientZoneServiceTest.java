package qnext.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.ClientContext;
import qnext.client.server.ClientServer;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.services.DefaultServer;
import qnext.services.support.PluginLoader;

/**
 * A share's web page over HTTP on the client's port: the request goes to the running service of
 * the web-shared zone (started with the zone's data, its support level asked), as a path within
 * the service; the plug-in's template, never started, does not answer.
 */
public class HttpClientZoneServiceTest {

    /** a sharing service that answers with what it was started with and the path it was asked */
    public static class PageServer extends DefaultServer {
        boolean ready;

        public String getIdentification() {
            return "PAGESRV";
        }

        public int getSupportLevel() {
            ready = true;
            return 1;
        }

        public boolean processGet(HTTPConnect connect) {
            byte[] page = (serverData + " " + configurationData + " " + connect.getResource()).getBytes();
            return ready && connect.response.send(page, "text/plain", 0, true);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ClientServer server;

    @After
    public void close() {
        if (server != null)
            server.close();
    }

    private String get(int port, String path) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        try {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("ISO-8859-1"));
            socket.getOutputStream().flush();
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // the head, then the body of its Content-Length
            int length = -1;
            for (int b; length < 0 || reply.size() < length; ) {
                if ((b = in.read()) < 0)
                    break;
                reply.write(b);
                String text = reply.toString("ISO-8859-1");
                int end = text.indexOf("\r\n\r\n");
                if (length < 0 && end >= 0) {
                    int at = text.indexOf("Content-Length: ");
                    length = end + 4 + (at < 0 ? 0 : Integer.parseInt(text.substring(at + 16, text.indexOf('\r', at)).trim()));
                }
            }
            return reply.toString("ISO-8859-1");
        } finally {
            socket.close();
        }
    }

    @Test
    public void webPageOfAShareComesFromTheZonesStartedService() throws Exception {
        ClientContext alice = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
        alice.getAccountManager().getActiveAccount().setId(101);
        PluginLoader.register(alice, new PageServer());
        Zone zone = new Zone(alice);
        zone.setShareMode(true);
        ZoneInstance instance = new ZoneInstance(alice, zone);
        instance.setServiceName("PAGESRV");
        instance.setLaunchData("content");
        instance.setSessionData("params");
        zone.addInstance(instance);
        alice.getAccountManager().getActiveAccount().getZones().add(zone);
        server = new ClientServer(alice);
        int port = server.start(0);

        String reply = get(port, "/PAGESRV/list?x=1");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
        assertTrue(reply, reply.endsWith("content params /list"));
        // a plus in the path is the file's own character
        assertTrue(reply = get(port, "/PAGESRV/a+b.txt"), reply.endsWith("content params /a+b.txt"));

        // not shared on the web any more: a stranger gets nothing
        zone.setShareMode(false);
        instance.stopService();
        assertTrue(get(port, "/PAGESRV/").startsWith("HTTP/1.1 404"));
        assertEquals(0, alice.getZoneManager().getZones().indexOf(zone.getUID()));
    }
}
