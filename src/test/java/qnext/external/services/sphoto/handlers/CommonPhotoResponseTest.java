/*
 * Feeds PhotoResponseHandler a GET request parsed from bytes, captures everything it writes in one
 * buffer, and checks the raw HTTP text. It covers an XML body for code 3, a 404 for a photo code
 * with no data, and a chunked zip download built from three successive handler writes on the same
 * connection.
 */
package qnext.external.services.sphoto.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import qnext.client.http.HTTPConnect;
import qnext.client.http.Request;
import qnext.client.http.Response;

public class CommonPhotoResponseTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private HTTPConnect connect(String userAgent) throws Exception {
		// Only the User-Agent varies between tests; the chunked download passes a browser string.
		String head = "GET /getAlbums?callback=cb HTTP/1.1\r\nUser-Agent: " + userAgent + "\r\n\r\n";
		Request request = new Request(new ByteArrayInputStream(head.getBytes("ISO-8859-1")));
		return new HTTPConnect(request, new Response(out, request), 1, 2, 3);
	}

	private String written() throws Exception {
		return new String(out.toByteArray(), "UTF-8");
	}

	@Test
	public void answersAnXmlDocument() throws Exception {
		assertTrue(new PhotoResponseHandler(3, "<albums/>").write(connect("Test")));
		String reply = written();
		assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(reply, reply.contains("Content-Type: text/xml; charset=UTF-8\r\n"));
		assertTrue(reply, reply.endsWith("\r\n\r\n<albums/>"));
	}

	@Test
	public void aMissingPhotoAnswersNotFound() throws Exception {
		// the photo codes map onto the binary answer, which without data is a 404
		assertTrue(new PhotoResponseHandler(ResponseCodes.SUPER_CODE_102, null).write(connect("Test")));
		assertTrue(written(), written().startsWith("HTTP/1.1 404 Not Found\r\n"));
	}

	@Test
	public void streamsAZipOfUnknownSizeInChunks() throws Exception {
		HTTPConnect connect = connect("Mozilla/5.0");
		assertTrue(new PhotoResponseHandler(ResponseCodes.DOWNLOAD_CHUNKED_CODE,
				new Object[] {Long.valueOf(-1), "Fotos \u00e9t\u00e9.zip"}).write(connect));
		assertTrue(new PhotoResponseHandler(ResponseCodes.SUPER_CODE_114, "abcdefghijklmnopq".getBytes("UTF-8")).write(connect));
		assertTrue(new PhotoResponseHandler(ResponseCodes.SUPER_CODE_115, null).write(connect));
		String reply = written();
		assertTrue(reply, reply.contains("Transfer-Encoding: chunked\r\n"));
		// The plain filename replaces each non-ASCII letter with an underscore, while filename*
		// carries the UTF-8 bytes percent-encoded: é becomes %C3%A9 and the space becomes %20.
		assertTrue(reply, reply.contains("Content-Disposition: attachment; filename=\"Fotos _t_.zip\"; filename*=UTF-8''Fotos%20%C3%A9t%C3%A9.zip\r\n"));
		// 11 is hex for 17, the length of abcdefghijklmnopq, and the zero-length chunk written for
		// code 115 ends the body.
		assertEquals("\r\n\r\n11\r\nabcdefghijklmnopq\r\n0\r\n\r\n", reply.substring(reply.indexOf("\r\n\r\n")));
	}
}
