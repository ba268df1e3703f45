/*
 * Feeds hand-written HTTP requests through Request and HTTPConnect and checks what FTRequest reads
 * from them. A multipart POST gives its form fields through getQuery and its URL query through
 * getParam. A urlencoded POST gives its fields through getParam only, and a chunked body is joined
 * into getBinaryQuery. The browser checks look at the User-Agent header.
 */
package qnext.external.services.file.wserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import qnext.client.http.HTTPConnect;
import qnext.client.http.Request;
import qnext.client.http.Response;

/**
 * The file share's view of a request that a peer's browser sent: query and form parameters,
 * headers and a multipart form field, as read from the raw request.
 */
public class FTRequestHttpServerTest {

    /**
     * The three numbers given to HTTPConnect come back as the source UID, destination UID and
     * session ID, as the first test checks. The response is written to a buffer that is never
     * read.
     */
    private static FTRequest read(String raw) throws Exception {
        Request req = new Request(new ByteArrayInputStream(raw.getBytes("ISO-8859-1")));
        Response resp = new Response(new ByteArrayOutputStream(), req);
        return new FTRequest(new HTTPConnect(req, resp, 11, 22, 33));
    }

    @Test
    public void multipartPostGivesItsFieldQueryParamsAndHeaders() throws Exception {
        String body = "--XyZ\r\n"
            + "Content-Disposition: form-data; name=\"other\"\r\n\r\nzzz\r\n"
            + "--XyZ\r\n"
            + "Content-Disposition: form-data; name=\"list\"\r\n\r\na.txt|b.txt\r\n"
            + "--XyZ--\r\n";
        // The body is ASCII, so its character count is its byte count for Content-Length. The URL
        // path and query are percent-encoded: %24 is "$" and %2F is "/".
        FTRequest r = read("POST /%24/docs?output=xml&path=%24%2Fdocs HTTP/1.1\r\n"
            + "Host: 127.0.0.1\r\n"
            + "Accept-Encoding: gzip, deflate\r\n"
            + "Content-Type: multipart/form-data; boundary=XyZ\r\n"
            + "Content-Length: " + body.length() + "\r\n\r\n" + body);

        assertTrue(r.isMultipart());
        assertTrue(r.isBinaryQuery());
        // Multipart fields are read with getQuery, while getParam below reads the URL query.
        assertEquals("a.txt|b.txt", r.getQuery("list"));
        assertEquals("$/docs", r.getParam("path"));
        assertTrue(r.isXmlOutput());
        assertEquals("/$/docs", r.getUrlResource());
        assertTrue(FTRequest.isAcceptEncodingGzip(r.getHttpConnect()));
        assertEquals(11, r.getSourceUID());
        assertEquals(22, r.getDestinationUID());
        assertEquals(33, r.getSessionID());
    }

    @Test
    public void formPostGivesParamsAndNoBinaryQueryAndChunkedBodyIsJoined() throws Exception {
        // Content-Length 21 is exactly "list=a+b%7Cc&path=%24": 12 characters, the "&", then 8
        // more.
        FTRequest form = read("POST / HTTP/1.1\r\n"
            + "Content-Type: application/x-www-form-urlencoded\r\n"
            + "Content-Length: 21\r\n\r\nlist=a+b%7Cc&path=%24");
        assertFalse(form.isBinaryQuery());
        assertNull(form.getQuery("list"));
        // Form values are URL-decoded: "+" becomes a space and %7C becomes "|", giving "a b|c".
        assertEquals("a b|c", form.getParam("list"));
        // A POST to "/" does not count as the root page here, while the GET to "/" below does.
        assertFalse(form.isRoot());

        // Two chunks of 5 and 6 bytes, then the zero-sized last chunk, are joined into the 11
        // bytes "hello world".
        FTRequest chunked = read("POST /up HTTP/1.1\r\n"
            + "Transfer-Encoding: chunked\r\n\r\n"
            + "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n");
        assertEquals("hello world", new String(chunked.getBinaryQuery(), "ISO-8859-1"));

        FTRequest root = read("GET / HTTP/1.1\r\nUser-Agent: Mozilla/5.0\r\n\r\n");
        assertTrue(root.isRoot());
        assertTrue(FTRequest.isMozilla(root.getHttpConnect()));
    }

    @Test
    public void requestWithoutUserAgentIsNoKnownBrowser() throws Exception {
        // The request has no User-Agent header at all, and both browser checks must answer false
        // rather than fail.
        FTRequest r = read("GET /$/docs/a.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertFalse(FTRequest.isInternetExplorer(r.getHttpConnect()));
        assertFalse(FTRequest.isMozilla(r.getHttpConnect()));
    }
}
