/*
 * Performs one HTTP/1.1 exchange over a raw socket, taking the method, URL, headers, cookies and
 * body streams from the request held by an HttpRequestBuilder. sendRequest first checks the method
 * and body and writes the request line and headers as US-ASCII text. It then opens a socket, going
 * through the proxy field when it is set and wrapping the socket in TLS for https, and streams any
 * body. Finally HttpResponseReader reads the status line and headers, and the body is copied into
 * the request's input content. Host and Content-Length are set before the head is written, and the
 * socket is closed in a finally block once the exchange starts.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.packet.ProtocolSession;
import com.zalrelix.eim.util.http.HttpResponseClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

final class PermitMode extends AbstractHttpTransport {
    public PermitMode(ClientSettings settings, ProxyEx proxy, ProtocolSession session) {
        super(settings, proxy, session);
    }

    @Override
    protected IHttpResponseClient sendRequest(final HttpRequestBuilder requestBuilder) throws IOException {
        final URL url = requestBuilder.getRequest().getUrl();
        final String host = url.getHost();
        int port = url.getPort();
        final String protocol = url.getProtocol();

        if (port == -1) {
            if (protocol.equalsIgnoreCase("http")) {
                port = 80;
            } else if (protocol.equalsIgnoreCase("https")) {
                port = 443;
            } else {
                throw new IllegalArgumentException("Invalid protocol: " + protocol);
            }
        }

        // Validate and process method, body, and headers
        final String method = requestBuilder.getRequest().getMethod();
        boolean bResponse;
        boolean bRequest;
        // bRequest marks methods that send a body, and bResponse marks those whose response body
        // is read. GET only reads, HEAD does neither, POST does both, and every other method is
        // refused.
        if (method.equals("GET")) {
            bRequest = false;
            bResponse = true;
        } else if (method.equals("HEAD")) {
            bRequest = false;
            bResponse = false;
        } else if (method.equals("POST")) {
            bRequest = true;
            bResponse = true;
        } else {
            throw new IllegalArgumentException("Unsupported method: " + method);
        }

        final IHttpContentOut contentOut = requestBuilder.getRequest().getContentOut();

        final InputStream isRequest;
        final long lContentLength;

        if (null != contentOut) {
            isRequest = contentOut.createInStream();
            lContentLength = contentOut.getContentLength();
        } else {
            isRequest = null;
            lContentLength = -1;
        }

        if (bRequest) {
            if (null == isRequest) {
                throw new NullPointerException("Request stream on " + method + ": " + url);
            }

            // A POST body must have a known length from 1 to Integer.MAX_VALUE bytes, since it is
            // sent with a fixed Content-Length header. Empty bodies and lengths too large for an
            // int throw before connecting.
            if (lContentLength <= 0) {
                throw new IllegalArgumentException("Invalid out size: " + lContentLength);
            }

            if (lContentLength > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Cannot transfer so large data: " + lContentLength);
            }

            requestBuilder.getRequest().setHeader("Content-Length", String.valueOf(lContentLength));
        } else {
            // GET and HEAD send no body, so any Content-Type or Content-Length header left on the
            // request is dropped and the server does not wait for a body.
            requestBuilder.getRequest().removeHeader("Content-Type");
            requestBuilder.getRequest().removeHeader("Content-Length");
        }

        final IHttpContentIn contentIn = requestBuilder.getRequest().getContentIn();

        final OutputStream osResponse;

        if (null != contentIn) {
            osResponse = contentIn.createOutStream(8196);
        } else {
            osResponse = null;
        }

        // GET and POST need a response sink; without input content they fail here, before any
        // socket is opened.
        if (bResponse && (null == osResponse)) {
            throw new NullPointerException("Response stream on " + method + ": " + url);
        }

        String h = host;

        // Host carries the port only when it differs from the scheme default: https on 8443 gives
        // host:8443, while http on 80 gives just host.
        if ((url.getProtocol().equals("http") && port != 80)
                || (url.getProtocol().equals("https") && port != 443)) {
            h = h + ":" + port;
        }

        requestBuilder.getRequest().setHeader("Host", h);

        StringBuilder buf = new StringBuilder();

        buf.append(method).append(" ");

        String file = url.getFile();

        if ((null == file) || (file.length() <= 0)) {
            file = "/";
        }

        buf.append(file);
        buf.append(" HTTP/1.1").append(CRLF);

        // Headers go out in list order as Name: value plus CRLF, and Host was set just above so it
        // is included.
        for (NameValuePair pair : (List<NameValuePair>) (List) requestBuilder.getRequest().getHeaders()) {
            buf.append(pair.getName()).append(": ");
            buf.append(pair.getValue()).append(CRLF);
        }

        // All cookies are joined into one Cookie line, which is omitted when toCookieHeader yields
        // null.
        final String sCookies = toCookieHeader(requestBuilder.getRequest().getCookies());

        if (null != sCookies) {
            buf.append("Cookie").append(": ").append(sCookies).append(CRLF);
        }

        // The empty line ends the header block, and the body, if any, follows directly after it.
        buf.append(CRLF);

        Socket s;

        // With a proxy, the socket is created for it and the later connect asks the proxy to reach
        // the target host and port; otherwise a direct socket is used.
        if (null != proxy) {
            final Proxy javaProxy = new Proxy(proxy.getJavaProxyType(),
                    new InetSocketAddress(proxy.getHostProxy(), proxy.getPortProxy()));
            s = new Socket(javaProxy);
        } else {
            s = new Socket();
        }

        // The connect waits at most 15000 ms, while reads then time out after the request's own
        // timeout.
        s.connect(new InetSocketAddress(host, port), 15000);
        s.setSoTimeout(requestBuilder.getRequest().getTimeOut());

        HttpResponseClient response = null;

        try {
            // TLS is layered on the already connected socket, so a proxy only relays encrypted
            // bytes. The true flag makes closing the TLS socket also close the underlying one,
            // which the finally block relies on.
            if (protocol.equalsIgnoreCase("https")) {
                s = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
            }
            OutputStream os = s.getOutputStream();
            // String.getBytes with US-ASCII replaces characters outside that set with the
            // charset's replacement byte rather than failing.
            byte[] bodyHeaders = buf.toString().getBytes(CHARSET_ASCII);

            if (AbstractSession.DEBUG_RAW) logger.traceInfo(LogModule.YIM_RAW, DbgEx.toString("Raw HTTP request",
                    bodyHeaders, 0, 256, 0, true));

            os.write(bodyHeaders);
            os.flush();

            if (bRequest) {
                // The chunk size is capped at the body length: a preferred 8192 with a 100-byte
                // body gives 100. A smaller or negative preference, such as the -1 from
                // CombinedContentOut, passes through unchanged.
                final int iBufSize = contentOut.getPreferredChunkSize();
                final int iTransferBufferSize;
                if (iBufSize > lContentLength) {
                    iTransferBufferSize = (int) lContentLength;
                } else {
                    iTransferBufferSize = iBufSize;
                }
                transfer(true, isRequest, lContentLength, iTransferBufferSize, true, os, false, contentOut.getListenerTransfer());
            }

            InputStream is = s.getInputStream();
            // If the server closes without sending anything, readLine yields null and
            // parseStatusCode throws an IOException.
            String line = HttpResponseReader.readLine(is, CHARSET_ASCII);
            final int statusCode = HttpResponseReader.parseStatusCode(line);
            // The response is built from the status and headers before the body is read, so a
            // failure in the body copy propagates as an exception and no response is returned.
            response = new HttpResponseClient(requestBuilder.getRequest(), statusCode,
                    line, HttpResponseReader.readHeaders(is));

            if (bResponse) {
                // maxLength comes from the builder and is passed as the transfer limit; newHead
                // and the POST builders set it to -1.
                final long maxLength = requestBuilder.getMaxLength();
                transfer(false, is, maxLength, contentIn.getPreferredChunkSize(), false, osResponse, true,
                        contentIn.getListenerTransfer());
            }

        } finally {
            // A failure to close is only logged, so it neither hides an exception from the
            // exchange nor discards a response already built.
            try {
                s.close();
            } catch (IOException e) {
                logger.traceWarnWithError(LogModule.YIM_HTTP, "Cannot properly close socket", e);
            }
        }

        return response;
    }

    /**
     * Terminator for the request line, for each header and for the blank line that ends the head.
     */
    private static final String CRLF = "\r\n";
    /**
     * Charset name used both to encode the request head and to decode response lines.
     */
    private static final String CHARSET_ASCII = "US-ASCII";

    private static class HttpResponseReader {
        private static final int LF = 10; // \n

        /**
         * Reads single bytes until a CR immediately followed by LF, keeping both in the result; a
         * lone LF does not end the line. It returns null only when the stream is already at its
         * end, and a partial line cut off by end of stream is returned without a terminator.
         */
        private static byte[] readLineBytes(InputStream in) throws IOException {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            int next;
            boolean foundCR = false;

            while ((next = in.read()) >= 0) {
                bytes.write(next);
                if (foundCR && next == LF) {
                    break;
                }
                foundCR = (next == 13);
            }

            if (bytes.size() == 0) {
                return null;
            } else {
                return bytes.toByteArray();
            }
        }

        /**
         * Reads one line terminated by CRLF and strips the trailing line terminator.
         *
         * @return the line, or null if no data found
         */
        public static String readLine(InputStream in, String enc) throws IOException {
            // Bytes for HTTP/1.1 200 OK followed by CR LF give HTTP/1.1 200 OK. Only a final LF
            // and a CR just before it are removed, so a line cut off at end of stream keeps all
            // its characters.
            byte[] lineBytes = readLineBytes(in);
            if (lineBytes == null) {
                return null;
            }

            // Read returns bytes that may include up to two terminating
            // characters. trim them off
            int stripLen = 0;
            final int bytesL = lineBytes.length;

            if (bytesL > 0) {
                if (lineBytes[bytesL - 1] == 10) {
                    stripLen++;
                    if (bytesL > 1) {
                        if (lineBytes[lineBytes.length - 2] == 13) {
                            stripLen++;
                        }
                    }
                }
            }
            return new String(lineBytes, 0, bytesL - stripLen, enc);
        }

        /**
         * Reads header lines until a blank line or end of stream, which leaves the stream
         * positioned at the first body byte.
         */
        public static List<NameValuePair> readHeaders(InputStream in) throws IOException {
            final List<NameValuePair> headers = new ArrayList<NameValuePair>();

            String name = null;
            StringBuffer value = null;

            for (; ; ) {
                String line = readLine(in, CHARSET_ASCII);
                if (null == line) {
                    break;
                }

                // A blank or whitespace-only line ends the headers, and this check also ensures
                // the line is non-empty for the charAt below.
                if (line.trim().length() <= 0) {
                    break;
                }

                boolean isContinuationLine = false;

                if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
                    isContinuationLine = true;
                }

                // A line that starts with a space or tab extends the previous value with one
                // space: X-A: 1 followed by a line with 2 gives X-A = 1 2. A continuation before
                // any header is dropped.
                if (isContinuationLine) {
                    // continuation line

                    if (null != value) {
                        value.append(' ');
                        value.append(line.trim());
                    }

                    continue;
                }

                // Each header is stored only when the next one starts or the loop ends, so
                // continuation lines can still join it.
                if (null != name) {
                    // a new header starts, so the previous one is complete
                    headers.add(new NameValuePair(name, value.toString()));
                }

                // split the line into two parts at the first : character
                int i = line.indexOf(":");
                // A non-blank line without a colon aborts the read with ProtocolException.
                if (i < 0) {
                    throw new ProtocolException("Unable to parse header: " + line);
                }

                name = line.substring(0, i).trim();
                value = new StringBuffer(line.substring(i + 1).trim());

                // the value may still be extended by continuation lines on the next iteration
            }

            // add the last header
            if (null != name) {
                headers.add(new NameValuePair(name, value.toString()));
            }

            return headers;
        }

        /**
         * A line starting with HTTP yields its parsed code, and null throws IOException as no
         * response. Any other text is tested again on the same value until count reaches 10 and
         * then throws ProtocolException.
         */
        public static int parseStatusCode(final String line) throws IOException {
            // checks the given line up to 10 times before giving up
            int count = 0;

            String next = line;

            while ((next != null) || (count == 0)) {
                if ((null != next) && StatusLine.isStatusLine(next)) {
                    StatusLine sl = new StatusLine(next);
                    return sl.getStatusCode();
                }

                // the server did not respond at all
                if ((null == next) && (count == 0)) {
                    throw new IOException("The server failed to respond");
                }

                if ((null == next) || (count >= 10)) {
                    throw new ProtocolException("The server failed to respond with a valid HTTP response");
                }

                count++;
            }

            return -1;
        }

        /**
         * The RFC 2616 definition for the StatusLine follows:
         * <p/>
         * <blockquote><pre>
         * Status-Line = HTTP-Version SP Status-Code SP Reason-Phrase CRLF
         *
         * HTTP-Version = "HTTP" "/" 1*DIGIT "." 1*DIGIT
         *
         * Status-Code = 3DIGIT
         *
         * Reason-Phrase = *&lt;TEXT, excluding CR, LF&gt;
         * </pre></blockquote>
         * <p/>
         * The RFC 1945 definition for the StatusLine in HTTP/1.0 follows:
         * (Excluding the "Full-Response" version.)
         * <p/>
         * <blockquote><pre>
         * Simple-Response = [ Entity-Body ]
         *
         * Full-Response = Status-Line *( General-Header | Response-Header | Entity-Header ) CRLF
         * [ Entity-Body ]
         *
         * Status-Line = HTTP-Version SP Status-Code SP Reason-Phrase CRLF
         * </pre></blockquote>
         */
        public static class StatusLine {
            /** The HTTP schema name */
            private final static String HTTP = "HTTP";

            private final int statusCode;

            /**
             * Parses the code as the field after the version. For HTTP/1.1 404 Not Found, HTTP is
             * found at 0 and the first space at 8; parsing skips to 9, the next space is at 12,
             * and 404 is parsed. HTTP/1.1 200 with no reason phrase runs to the end of the string.
             */
            public StatusLine(final String statusLine) throws IOException {

                //parse out the HTTP version string
                int at = 0;
                int start = 0;
                int to = 0;

                try {
                    while (Character.isWhitespace(statusLine.charAt(at))) {
                        at++;
                    }
                    start = at;

                    at += HTTP.length();
                    // This IOException is thrown directly, not through the index catch below.
                    if (!HTTP.equals(statusLine.substring(start, at))) {
                        throw new IOException("Status-Line '" + statusLine + "' does not start with " + HTTP);
                    }

                    //set the version and make sure it got set
                    at = statusLine.indexOf(" ", at);
                    to = at;

                    // indexOf returns -1 when no space follows the version, as in HTTP/1.1, and
                    // that line is rejected here.
                    if (at <= 0) {
                        throw new ProtocolException("Unable to parse HTTP-Version from the status line: '"
                                + statusLine + "'");
                    }

                    // handle sequences of whitespace                   
                    while (statusLine.charAt(to) == ' ') {
                        to++;
                    }

                    //handle the Status-Code                 
                    at = statusLine.indexOf(" ", to);
                    if (at < 0) {
                        at = statusLine.length();
                    }

                    try {
                        // Text such as OK in HTTP/1.1 OK throws ProtocolException. The code is not
                        // range-checked, so 999 is accepted.
                        statusCode = Integer.parseInt(statusLine.substring(to, at));
                        return;
                    } catch (NumberFormatException e) {
                        throw new ProtocolException("Unable to parse status code from status line: '" 
                                + statusLine + "'");
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    // Any index error, including a line of only whitespace or one shorter than
                    // HTTP, is reported here.
                    throw new ProtocolException("Status-Line '" + statusLine
                            + "' is not valid");
                }
            }

            /**
             * Returns the HTTP status code parsed from the Status-Line.
             *
             * @return <tt>int</tt> the status code
             */
            public final int getStatusCode() {
                return statusCode;
            }

            /**
             * <p/>Checks the given line to see if it is an HTTP Status-Line.
             *
             * @param line Line of text to check
             * @return True if line is a Status-Line; false if not.
             */
            public static boolean isStatusLine(final String line) {
                // Returns true only when, after leading whitespace, the next four characters are
                // exactly HTTP. Empty, all-whitespace or too-short lines return false instead of
                // throwing.
                try {
                    int i = 0;
                    while (Character.isWhitespace(line.charAt(i))) {
                        i++;
                    }
                    return HTTP.equals(line.substring(i, i + HTTP.length()));

                } catch (StringIndexOutOfBoundsException e) {
                    return false;
                }

            } // isStatusLine

        } // class StatusLine
    }
}
