package qnext.server.stub;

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

/**
 * Drives the server stand-in over HTTP as the client's requests do, reading the replies with the
 * client's own JSON parser.
 */
public class StubServerTest {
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

	private Map call(String path, String... nameValues) throws Exception {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2)
			q.append(i == 0 ? "?" : "&").append(nameValues[i]).append('=')
					.append(URLEncoder.encode(nameValues[i + 1], "utf-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path + q)
				.openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().close();
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return (Map) new JsonParser(true).parse(new String(out.toByteArray(), "utf-8"));
	}

	private String[] login(Map account, String password) throws Exception {
		Map r = call("/api2/login", "oem", "1000", "uid", account.get("uid").toString(), "password", password,
				"conlevelin", "CONNECT_IN_FULL", "conlevelout", "CONNECT_OUT_FULL", "pver", "3");
		assertNull(r.get("errorCode"));
		return new String[] { account.get("uid").toString(), r.get("sid").toString(), r.get("pid").toString() };
	}

	/** polls until an event of the type comes, and returns it */
	private Map pollFor(String[] s, String eventType) throws Exception {
		for (int n = 0; n < 10; n++) {
			Map r = call("/bniopoll", "oemid", "1000", "uid", s[0], "sid", s[1], "pid", s[2], "batchsize", "8");
			for (Object o : (List) r.get("messageList")) {
				Map item = (Map) o;
				assertEquals(Long.valueOf(8192), item.get("eventType"));
				Map event = (Map) ((Map) item.get("messageObject")).get("event");
				if (eventType.equals(event.get("eventType")))
					return event;
			}
		}
		return null;
	}

	@Test
	public void messageOfOneUserComesOutOfTheOthersPoll() throws Exception {
		Map alice = call("/json/red_create_account", "oemid", "1000", "username", "alice", "password", "pw-a",
				"email", "alice@example.org");
		Map bob = call("/json/red_create_account", "oemid", "1000", "username", "bob", "password", "pw-b",
				"email", "bob@example.org");

		String[] a = login(alice, "pw-a");
		String[] b = login(bob, "pw-b");
		assertNotNull(pollFor(a, "CL_READY"));
		assertNotNull(pollFor(b, "CL_READY"));

		assertNull(call("/api2/add_contact", "uid", a[0], "sid", a[1], "pid", a[2], "mid", "0", "tc", b[0],
				"group", "Friends").get("errorCode"));
		Map added = pollFor(a, "CONTACT_ADD");
		assertEquals(b[0], added.get("name"));
		assertEquals("Friends", added.get("group"));
		assertEquals(Boolean.TRUE, added.get("online"));

		assertNull(call("/api2/send_message", "uid", b[0], "sid", b[1], "pid", b[2], "mid", "0", "tc", a[0],
				"msg", "hello & bye").get("errorCode"));
		Map message = pollFor(a, "MESSAGE");
		assertEquals(b[0], message.get("sender"));
		assertEquals("hello & bye", message.get("body"));
		assertEquals(Long.valueOf(0), message.get("mid"));

		// the contact is in the list that the next log-on returns
		assertNull(call("/api2/logout", "uid", a[0], "sid", a[1], "pid", a[2]).get("errorCode"));
		String[] again = login(alice, "pw-a");
		Map listed = pollFor(again, "CONTACT_ADD");
		assertEquals(b[0], listed.get("name"));
		assertEquals("Friends", listed.get("group"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Map alice = call("/json/red_create_account", "oemid", "1000", "username", "alice", "password", "pw-a",
				"email", "alice@example.org");
		Map refused = call("/api2/login", "uid", alice.get("uid").toString(), "password", "pw-b");
		assertEquals(Long.valueOf(StubState.ERR_ACCESS), refused.get("errorCode"));
		assertNull(refused.get("sid"));
	}
}
