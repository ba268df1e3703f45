/*
 * Drives the photo share's response handler with in-memory HTTP requests and checks the raw reply
 * bytes. Each test builds a connection whose response writes into one shared byte buffer. It then
 * passes one or more handlers a response code and a payload, and reads the buffer back as text to
 * match the status line, the headers and the body.
 */
package qnext.external.services.sphoto.handlers;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import qnext.client.http.HTTPConnect;
import qnext.client.http.Request;
import qnext.client.http.Response;

/**
 * The photo share's web answers: a photo download goes out as an attachment with its name and
 * length, followed by its bytes; a bundled resource goes out as typed binary data.
 */
public class SphotoPhotoResponseHandlerTest
{
	/**
	 * Every connection made by this instance writes its reply here, so a test that sends a second
	 * request must reset the buffer first.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private HTTPConnect connect(String requestLine) throws Exception
	{
		// The Host header and the blank line after it end the header block, so the parsed request
		// holds only the given request line.
		Request request = new Request(new ByteArrayInputStream((requestLine + "\r\nHost: 127.0.0.1\r\n\r\n").getBytes("UTF-8")));
		return new HTTPConnect(request, new Response(out, request), 0, 0, 0);
	}

	@Test
	public void downloadIsAnAttachmentWithNameLengthAndBytes() throws Exception
	{
		HTTPConnect connect = connect("GET /?download=true HTTP/1.1");

		// The declared length of 5 equals the five bytes of HELLO sent by the next handler, which
		// is why the reply is expected to end exactly with them.
		assertTrue(new PhotoResponseHandler(ResponseCodes.DOWNLOAD_CODE_110, new Object[] { Long.valueOf(5), "beach.jpg" }).write(connect));
		assertTrue(new PhotoResponseHandler(ResponseCodes.SEND_BYTES_CODE, "HELLO".getBytes("US-ASCII")).write(connect));
		assertTrue(new PhotoResponseHandler(ResponseCodes.NO_OP_CODE, null).write(connect));

		// ISO-8859-1 maps each byte to one character, so the headers and the binary body can be
		// matched as plain text.
		String reply = out.toString("ISO-8859-1");
		assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
		assertTrue(reply, reply.contains("Content-Length: 5\r\n"));
		assertTrue(reply, reply.contains("Content-Disposition: attachment; filename=\"beach.jpg\""));
		assertTrue(reply, reply.contains("application/octet-stream"));
		assertTrue(reply, reply.endsWith("\r\n\r\nHELLO"));
	}

	@Test
	public void resourceIsTypedBinaryAndAMissingOneIsNotFound() throws Exception
	{
		byte[] gif = "GIF89a....".getBytes("US-ASCII");
		assertTrue(new PhotoResponseHandler(ResponseCodes.SUPER_CODE_108, gif).write(connect("GET /style.gif HTTP/1.1")));
		String reply = out.toString("ISO-8859-1");
		assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
		assertTrue(reply, reply.contains("image/gif"));

		// Without this reset the 404 check would still see the 200 reply from the first request at
		// the start of the buffer.
		out.reset();
		// A null resource payload is the case expected to answer 404.
		new PhotoResponseHandler(ResponseCodes.SUPER_CODE_108, null).write(connect("GET /missing.css HTTP/1.1"));
		assertTrue(out.toString("ISO-8859-1").startsWith("HTTP/1.1 404"));
	}
}
