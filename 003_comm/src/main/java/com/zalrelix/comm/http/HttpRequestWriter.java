/*
 * Serializes HTTP/1.1 request heads into an auto-growing ASCII byte buffer and hands them to a
 * BufferSink. It writes the request line, then the headers with a Host header set on the request,
 * then a Cookie line and a blank line. writeRequestHead also writes the body through writeBody.
 * writeOutgoing writes only the head for an HttpRequest and passes HttpContentOutChunk packets to
 * writeChunk, so bodies travel as separate packets.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.IPacketOut;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.http.content.HttpContentOutChunk;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Collection;
import java.util.Iterator;

/**
 * Writes HTTP request heads, request bodies and content chunks
 * to the supplied {@link BufferSink} implementation.
 */
public final class HttpRequestWriter extends HttpContentEncoder {
    
    /**
     * Serializes the request line and header lines of the given
     * HTTP request, followed by the request body.
     *
     * @param request the request to serialize
     * @param sink the sink receiving the serialized data
     * @throws IOException if any IO error occurs
     */
    public static final void writeRequestHead(HttpRequest request, BufferSink sink) throws IOException {
        // A fresh encoder is made on each call because a CharsetEncoder keeps internal state and
        // cannot be shared between threads.
        CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        try {
            ByteBuffer buf = ByteBuffer.allocate(1024, false);
            // Auto-expand lets a long URL or many headers grow past the initial 1024 bytes.
            buf.setAutoExpand(true);  

            URL url = request.getUrl();
            String host = request.getHost();
            int port = request.getPort();
            
            String method = request.getMethod();
            buf.putString(method, asciiEncoder);
            buf.putString(" ", asciiEncoder);

            // CONNECT uses the host:port form as its target, e.g. "CONNECT host:443 HTTP/1.1".
            if (method.equals("CONNECT")) {
                buf.putString(host, asciiEncoder);
                buf.putString(":", asciiEncoder);
                buf.putString(port + "", asciiEncoder);
            } else {
                // Full URL for non-https requests with isKeepBody(), path only otherwise
                String file;
                if ((request.isKeepBody() && !request.getProtocol().toLowerCase().equals("https"))) {
                    file = url.toExternalForm();
                    String f = url.getFile();
                    if (null == f || f.length() == 0) {
                        file += "/";
                    }
                } else {
                    file = url.getFile();
                    if (null == file || file.length() == 0) {
                        file = "/";
                    }
                }
                buf.putString(file, asciiEncoder);
            }
            buf.putString(" HTTP/1.1", asciiEncoder);
            buf.put(CRLF);

            String hostAndPort = host;
            // The port is added only when it differs from the protocol's default: http on 8080
            // gives "host:8080", https on 443 gives just "host". Other protocols never get a port.
            if ((url.getProtocol().equals("http") && port != 80) ||
                (url.getProtocol().equals("https") && port != 443)) {
                hostAndPort += ":" + port;
            }
            // The Host header is set on the request itself before writeHeaders runs, so the header
            // lines that follow include it.
            request.setHeader("Host", hostAndPort);

            writeHeaders(request, buf);
            writeCookies(request, buf, asciiEncoder);
            buf.put(CRLF);
            
            // The buffer is flipped so the sink reads from its start up to the last byte written.
            buf.flip();

            if (infoLogEnabled) {
                logSentChunk("Send head: ", buf);
            }
            sink.write(buf, request);
            
            // The body goes to the same sink after the head has been written.
            writeBody(request, sink);
        } catch(TransferException ex) {
        }
    }
    
    /**
     * The head logic matches writeRequestHead except that no body is written; packets that are
     * neither an HttpRequest nor an HttpContentOutChunk are ignored.
     */
    public static final void writeOutgoing(IPacketOut outgoing, final BufferSink bufferSink) throws IOException {
        CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        try {
            if (outgoing instanceof HttpRequest) {
                HttpRequest request = (HttpRequest) outgoing;

                ByteBuffer buf = ByteBuffer.allocate(1024, false);
                buf.setAutoExpand(true);

                URL url = request.getUrl();
                String host = request.getHost();
                int port = request.getPort();

                String method = request.getMethod();
                buf.putString(method, asciiEncoder);
                buf.putString(" ", asciiEncoder);

                if (method.equals("CONNECT")) {
                    buf.putString(host, asciiEncoder);
                    buf.putString(":", asciiEncoder);
                    buf.putString(port+"", asciiEncoder);
                } else {
                    // Full URL for non-https requests with isKeepBody(), path only otherwise
                    String file = null;
                    if ((request.isKeepBody() && !request.getProtocol().toLowerCase().equals("https"))) {
                        file = url.toExternalForm();
                        String f = url.getFile();
                        if (null == f || f.length() == 0) {
                            file += "/";
                        }
                    } else {
                        file = url.getFile();
                        if ((null == file) || (file.length() == 0)) {
                            file = "/";
                        }
                    }
                    buf.putString(file, asciiEncoder);
                }
                buf.putString(" HTTP/1.1", asciiEncoder);
                buf.put(CRLF);

                String hostAndPort = host;
                if ((url.getProtocol().equals("http") && port != 80) ||
                    (url.getProtocol().equals("https") && port != 443)) {
                    hostAndPort += ":" + port;
                }
                request.setHeader("Host", hostAndPort);

                writeHeaders(request, buf);
                writeCookies(request, buf, asciiEncoder);
                buf.put(CRLF);

                buf.flip();

                if (infoLogEnabled) {
                    logSentChunk("Send head: ", buf);
                }
                bufferSink.write(buf, request);
            } else if (outgoing instanceof HttpContentOutChunk) {
                writeChunk((HttpContentOutChunk)outgoing, bufferSink);
            }
        } catch(TransferException ex) {
            //Write TX exception without notification
        }
    }
    
    /**
     * The Cookie line is left out entirely when formatCookies returns null.
     */
    private static final void writeCookies(HttpRequest request, ByteBuffer buf, CharsetEncoder encoder) throws CharacterCodingException {
        String cookies = formatCookies(request.getCookies());
        if (null != cookies) {
            buf.putString("Cookie: ", encoder);
            buf.putString(cookies, encoder);
            buf.put(CRLF);
        }
    }
    
    /**
     * Joins the cookies in iteration order as name=value pairs separated by "; ", e.g. "a=1; b=2",
     * with names and values written as they are; a null or empty collection gives null.
     */
    public final static String formatCookies(Collection<Cookie> cookies) {
        if (null != cookies && cookies.size() > 0) {
            StringBuilder cookieStr = new StringBuilder();
            for (Iterator<Cookie> iCookie = cookies.iterator(); iCookie.hasNext(); ) {
                Cookie cookie = iCookie.next();
                cookieStr.append(cookie.getName()).append('=').append(cookie.getValue());
                if (iCookie.hasNext()) {
                    cookieStr.append("; ");
                }
            }
            return cookieStr.toString();
        }
        return null;
    }
}
