/*
 * Talks to a StubServer over raw HTTP rather than through Redirect: call sends each request, and
 * pollFor reads the poll until a wanted event type appears. The replies are read with the client's
 * own JsonParser and RedirectEIM. An account is created and logged on, and its poll is read up to
 * CL_READY. An IM account is then stored with add_account, read back from the ACCOUNT_ADD event,
 * and removed with remove_account, whose ACCOUNT_REMOVE event must carry the same mid.
 */
package qnext.client.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import qnext.client.redirect.json.JsonParser;
import qnext.server.stub.StubServer;

/**
 * An IM account that the user stores on the server (the parameters AddAccountRequest sends)
 * comes back in the ACCOUNT_ADD event of the poll, and the client reads it (JsonParser,
 * RedirectEIM) with its settings and a password the IM plug-in can decrypt.
 */
public class RedirectStoredEimTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer(null);
        server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Sends every parameter in the query string of a POST with an empty body and parses the reply
     * as one JSON object. nameValues alternate name and value, so an odd count throws
     * ArrayIndexOutOfBoundsException. Only the values are URL-encoded.
     */
    private Map call(String path, String... nameValues) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2)
            q.append(i == 0 ? "?" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "utf-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path + q).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Opening and closing the output stream sends the zero-length body before the reply is
        // read.
        c.getOutputStream().close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
            out.write(b);
        return (Map) new JsonParser(true).parse(new String(out.toByteArray(), "utf-8"));
    }

    /**
     * s holds the uid, sid and pid, in that order. The poll runs at most ten times with a batch
     * size of 8, and the first event of the given type is returned, or null if none arrives.
     */
    private Map pollFor(String[] s, String eventType) throws Exception {
        for (int n = 0; n < 10; n++) {
            Map r = call("/bniopoll", "uid", s[0], "sid", s[1], "pid", s[2], "batchsize", "8");
            for (Object o : (List) r.get("messageList")) {
                Map event = (Map) ((Map) ((Map) o).get("messageObject")).get("event");
                if (eventType.equals(event.get("eventType")))
                    return event;
            }
        }
        return null;
    }

    @Test
    public void storedAccountComesBackReadable() throws Exception {
        Map ann = call("/json/red_create_account", "username", "ann", "password", "pw-a", "email", "ann@example.org");
        Map login = call("/api2/login", "uid", ann.get("uid").toString(), "password", "pw-a", "port", "5400");
        String[] s = { ann.get("uid").toString(), login.get("sid").toString(), login.get("pid").toString() };
        // The ACCOUNT_ADD looked for later is polled only after the log-on's events up to CL_READY
        // have been read.
        assertNotNull(pollFor(s, "CL_READY"));

        // A reply without an errorCode counts as success here.
        assertNull(call("/api2/add_account", "uid", s[0], "sid", s[1], "pid", s[2], "connect", "false", "service", "MSN",
                "login", "ann@example.com", "password", "secret", "auto_connect", "true", "auto_reconnect", "false",
                "server", "messenger.example.com", "port", "1863", "is_secure", "false", "is_required", "false",
                "is_xmpp", "false", "last_state", "1").get("errorCode"));
        RedirectEIM eim = new RedirectEIM(pollFor(s, "ACCOUNT_ADD"));
        assertEquals(Integer.valueOf(30), eim.getId());
        assertEquals("ann@example.com", eim.getLogin());
        assertEquals(Integer.valueOf(1863), eim.getPort());
        assertEquals(Boolean.TRUE, eim.getAutoConnect());
        assertEquals("messenger.example.com", eim.getServer());
        // Decrypting needs the login and the numeric id as well as the encrypted text.
        assertEquals("secret", RedirectEIM.decryptPassword(eim.getEncryptedPassword(), eim.getLogin(), eim.getId().intValue()));

        assertNull(call("/api2/remove_account", "uid", s[0], "sid", s[1], "pid", s[2], "mid", eim.getMid().toString()).get("errorCode"));
        // The parsed mid is a Long, while getMid is an Integer, hence the conversion.
        assertEquals(Long.valueOf(eim.getMid().intValue()), pollFor(s, "ACCOUNT_REMOVE").get("mid"));
    }
}
