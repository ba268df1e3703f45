/*
 * Sets up two shared folders on disk, turns their virtual tree into XML with FTPParser and hands
 * it to FTWebServer.init, then drives processGet with raw GET requests. Most tests read the whole
 * response, status line included, from a buffer. The zip test instead serves one real connection
 * on a loopback socket, so that HttpURLConnection can read the streamed zip. Replies to op=list
 * and op=search are script calls wrapped in the callback name. Requests for unshared folders or
 * for paths with ".." get no file content.
 */
package qnext.external.services.file.wserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;

import qnext.client.http.HTTPConnect;
import qnext.client.server.ClientContext;
import qnext.client.user.Zone;
import qnext.client.http.Request;
import qnext.client.http.Response;
import qnext.external.services.file.FTPParser;
import qnext.external.services.file.com.FolderVirtual;
import qnext.services.api.ServiceAPI;

/**
 * The share's web server over two shared folders "docs" and "docs_0": its page, a browser's zip download of
 * checked entries, the folder listing and search the page shows, and paths that leave the share.
 */
public class FTWebServerBrowseTest {

	/**
	 * The "docs" folder on disk; the root-page test places its client context in the parent of
	 * this folder.
	 */
	private File docs;
	/**
	 * The XML form of the share tree, kept so the root-page test can init a second server with the
	 * same shares.
	 */
	private String shares;
	private FTWebServer web;

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Before
	public void share() throws Exception {
		// The temp file only reserves a unique name; deleting it lets the mkdirs below make that
		// path a directory.
		File base = File.createTempFile("ftweb", "");
		base.delete();
		docs = new File(base, "docs");
		new File(docs, "sub").mkdirs();
		write(new File(docs, "a.txt"), "alpha");
		write(new File(docs, "b.txt"), "beta");
		write(new File(docs, "sub/c.txt"), "gamma");
		// This file lies outside every share, and its text must never appear in a reply.
		write(new File(base, "secret.txt"), "TOPSECRET");

		FolderVirtual root = new FolderVirtual(7);
		FolderVirtual share = new FolderVirtual(0);
		share.setVirtualName("docs");
		share.setPathSystem(docs.getPath().replace('\\', '/'));
		// a second shared folder of the same name, as the zone names it
		File other = new File(base, "other/docs");
		other.mkdirs();
		write(new File(other, "c.txt"), "delta");
		FolderVirtual second = new FolderVirtual(0);
		// The distinct virtual names give the two folders the ids "$/docs" and "$/docs_0".
		second.setVirtualName("docs_0");
		second.setPathSystem(other.getPath().replace('\\', '/'));
		Vector children = new Vector();
		children.add(share);
		children.add(second);
		root.setChildList(children);

		shares = new FTPParser().toXML(root);
		web = new FTWebServer();
		web.init(null, "", shares);
		// Called once per server after init; the root-page test repeats both steps with a
		// ServiceAPI in place of null.
		web.getSupportLevel(null);
	}

	/**
	 * Sends "GET /" with the optional query string. handled[0] receives the result of processGet,
	 * and the method returns the raw response as UTF-8, headers included, or "" if nothing was
	 * written.
	 */
	private String get(String query, boolean[] handled) throws Exception {
		String raw = "GET /" + (query == null ? "" : "?" + query) + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
		Request req = new Request(new ByteArrayInputStream(raw.getBytes("ISO-8859-1")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		handled[0] = web.processGet(new HTTPConnect(req, new Response(out, req), 1, 2, 3));
		return out.toString("UTF-8");
	}

	@Test
	public void checkedEntriesComeAsOneZipOverHttp() throws Exception {
		// Port 0 picks a free port. A backlog of 1 and the loopback address suit the single
		// connection that the peer thread serves.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread peer = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					Request req = new Request(s.getInputStream());
					// Serves exactly one request on the accepted socket; closing the socket ends
					// the zip stream that the client reads.
					web.processGet(new HTTPConnect(req, new Response(s.getOutputStream(), req), 1, 2, 3));
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		peer.start();
		// The list is several ids joined by "|", URL-encoded into one parameter.
		String list = URLEncoder.encode("$/docs/a.txt|$/docs/sub", "UTF-8");
		HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:" + server.getLocalPort()
				+ "/?op=download&zipped=true&list=" + list).openConnection();
		// A ten-second read timeout makes a server that never answers fail the test instead of
		// hanging it.
		conn.setReadTimeout(10000);
		assertEquals(200, conn.getResponseCode());
		assertTrue(conn.getHeaderField("Content-Disposition").contains("docs.zip"));

		Map entries = new HashMap();
		ZipInputStream zip = new ZipInputStream(conn.getInputStream());
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			entries.put(entry.getName(), new String(zip.readAllBytes(), "UTF-8"));
		}
		zip.close();
		peer.join(5000);
		server.close();

		// Entry names are relative to the shared folder: a.txt, the directory entry sub/ with no
		// data, and sub/c.txt from inside it. b.txt was not checked, so it is absent.
		assertEquals(3, entries.size());
		assertEquals("alpha", entries.get("a.txt"));
		assertEquals("", entries.get("sub/"));
		assertEquals("gamma", entries.get("sub/c.txt"));
	}

	@Test
	public void rootPageIsTheSharesPageOfTheZone() throws Exception {
		// The context's folder is the parent of docs followed by a separator, the same
		// trailing-separator form the other tests use.
		ClientContext context = new ClientContext(null, null, null, docs.getParent() + File.separator, null);
		ServiceAPI api = new ServiceAPI(context);
		Zone zone = new Zone(context);
		zone.setName("Holiday");
		api.setParent(zone);
		web = new FTWebServer();
		web.init(null, "", shares);
		web.getSupportLevel(api);

		boolean[] handled = new boolean[1];
		String page = get(null, handled);
		assertTrue(page, page.startsWith("HTTP/1.1 200 OK"));
		// The page title carries the zone's name, "Holiday".
		assertTrue(page.contains("<title>File Zone - Holiday</title>"));
		assertTrue(page.contains("op=list&path="));
	}

	@Test
	public void folderListingIsACallOfTheCallback() throws Exception {
		boolean[] handled = new boolean[1];
		String reply = get("op=list&path=" + URLEncoder.encode("$/docs", "UTF-8") + "&callback=FS.show", handled);
		// The body starts after the blank line "\r\n\r\n" that ends the headers, 4 characters past
		// its index.
		String body = reply.substring(reply.indexOf("\r\n\r\n") + 4);
		assertTrue(body, body.startsWith("FS.show({path: '$/docs', files: ["));
		assertTrue(body.contains("name: 'a.txt'"));
		// The sub folder's entry carries the permissions 'bd' and a modified field.
		assertTrue(body.contains("name: 'sub',permissions: 'bd',modified: '"));
		assertTrue(body.endsWith("]});"));

		// a callback that is not a script name gets no reply
		assertEquals("", get("op=list&path=%24%2Fdocs&callback=alert(1)", handled));
	}

	@Test
	public void searchInAFolderFindsNamesUnderIt() throws Exception {
		boolean[] handled = new boolean[1];
		String reply = get("op=search&path=%24%2Fdocs&keyword=C.T&callback=found", handled);
		String body = reply.substring(reply.indexOf("\r\n\r\n") + 4);
		// A search under "$/docs" finds sub/c.txt by its full id, and it does not find a.txt.
		assertTrue(body, body.startsWith("found({path: '$/docs', keyword: 'C.T', files: [{path:'$/docs/sub/c.txt',name: 'c.txt'"));
		assertFalse(body.contains("a.txt"));

		reply = get("op=search&path=%24%2Fdocs_0&keyword=C.T&callback=found", handled);
		// Under docs_0 the same keyword finds that folder's own c.txt, with an id under
		// "$/docs_0".
		assertTrue(reply, reply.contains("files: [{path:'$/docs_0/c.txt',name: 'c.txt'"));
	}

	@Test
	public void infoAndSearchOfAFolderNotSharedGetNoFolder() throws Exception {
		boolean[] handled = new boolean[1];
		String info = get("op=info&path=%24%2Fnone&callback=found", handled);
		// op=info on an unshared id answers 403, while op=search on the same id answers with an
		// empty file list.
		assertTrue(info, info.startsWith("HTTP/1.1 403"));
		String search = get("op=search&path=%24%2Fnone&keyword=a&callback=found", handled);
		assertTrue(search, search.endsWith("files: []});"));
	}

	@Test
	public void pathsLeavingTheShareAreNotSent() throws Exception {
		boolean[] handled = new boolean[1];
		// A zipped download of a ".." path writes nothing, and processGet returns false.
		assertEquals("", get("op=download&zipped=true&list=" + URLEncoder.encode("$/docs/../secret.txt", "UTF-8"), handled));
		assertFalse(handled[0]);
		// A single-file download of the same path answers with a "Cannot send" message and none of
		// the file's text.
		String single = get("op=download&path=" + URLEncoder.encode("$/docs/../secret.txt", "UTF-8"), handled);
		assertTrue(single, single.contains("Cannot send"));
		assertFalse(single.contains("TOPSECRET"));
	}
}
