/*
 * Turns an operation code and a payload into an HTTP reply written to a connection's Response.
 * handle maps the web-folder codes (100, 110 to 116, 130, 131) to header-and-send steps or to an
 * internal type for respond, and passes any other code to respond unchanged. respond writes text
 * bodies with out then commit, binary bodies with send, status-only replies and chunked-transfer
 * framing, and can gzip XML and JSON. The timestamp fixed at construction is the modification time
 * given to send. done is set only by type 17 and read through isDone.
 */
package qnext.external.services.file.wserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import qnext.client.http.HTTPConnect;
import qnext.client.http.Request;
import qnext.client.http.Response;


final class HttpResponder {

    /**
     * The formatter is shared across threads, and SimpleDateFormat keeps mutable state, so
     * formatHttpDate locks on it.
     */
    private static final SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    static {
        // Runs once at class load, so every formatted date is in GMT as HTTP dates require.
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        HTTP_DATE_FORMAT.setTimeZone(gmtZone);
    }

    private final int opCode;
    private final Object payload;
    private final long timestamp;
    /**
     * Starts false and turns true only in respond type 17.
     */
    private boolean done;

    private HttpResponder(int aOpCode, Object aPayload, long aTimestamp) {
        opCode = aOpCode;
        payload = aPayload;
        timestamp = aTimestamp;
    }

    public HttpResponder(int aOpCode, Object aPayload) {
        this(aOpCode, aPayload, System.currentTimeMillis());
    }

    /**
     * Returns false when a send step reports failure. Code 112 writes nothing and returns true.
     */
    public final boolean handle(HTTPConnect connect) {
        boolean result = true;

        Response resp = connect.response;

        switch (opCode) {
        // list, search and info replies are sent as uncached XML
        case 100:
        case 130:
        case 131:
            // List, search and info replies get no-cache before respond type 3 writes the payload
            // as XML.
            resp.addHeader("Cache-Control", "no-cache");
            result = respond(connect, 3);
            break;
        // download head with a known length
        case 110:
        {
            // For 110 and 113 the payload is a two-element array: the length as a Long, then the
            // file name for the download.
            Object[] data = (Object[]) payload;
            long fileLength = (Long) data[0];
            String fileName = (String) data[1];

            // A negative length, e.g. -1, leaves out Content-Length, so only the disposition
            // header is added.
            if (0 <= fileLength) {
                resp.addHeader("Content-Length", String.valueOf(fileLength));
            }
            resp.addHeader("Content-Disposition", "attachment; filename="
                    + encodeFileName(fileName, connect));

            // The null body means only the status line and headers go out here.
            result = resp.send(null, "application/octet-stream", System.currentTimeMillis(), false);
            break;
        }
        // Writes the byte array payload with the one-argument send, without adding headers.
        case 111:
            result = resp.send((byte[]) payload);
            break;
        case 112:
            break;
        // download head, chunked when the length is unknown
        case 113:
        {
            Object[] data = (Object[]) payload;
            long fileLength = (Long) data[0];
            String fileName = (String) data[1];

            // A negative length switches to chunked transfer, matching the framing written by
            // types 14 and 15. A length of 0 or more adds no length header at all.
            if (fileLength < 0) {
                resp.addHeader("Transfer-Encoding", "chunked");
            }
            resp.addHeader("Content-Disposition", "attachment; filename="
                    + encodeFileName(fileName, connect));

            result = resp.send(null, "application/octet-stream", System.currentTimeMillis(), false);
            break;
        }
        // 114 and 115 map to the chunk and end-of-chunks types, and 116 maps to an HTML reply.
        case 114:
            result = respond(connect, 14);
            break;
        case 115:
            result = respond(connect, 15);
            break;
        case 116:
            result = respond(connect, 0);
            break;
        default:
            result = respond(connect, opCode);
            break;
        }
        return result;
    }

    private boolean respond(HTTPConnect connect, int type) {

        boolean result = true;

        Response resp = connect.response;

        Request req = connect.request;
        req.putHeader("Connection", "Keep-Alive");

        switch (type) {
        // For types 0, 2, 3, 4 and 5, a payload that is neither String nor StringBuffer writes no
        // body but is still committed as 200. Type 1 throws instead.
        case 0:
            if (payload instanceof String) {
                resp.out((String) payload);
            } else if (payload instanceof StringBuffer) {
                StringBuffer sb = (StringBuffer) payload;
                resp.out(sb);
            }
            resp.addHeader("Content-Type", "text/html; charset=UTF-8");
            resp.commit("HTTP/1.1 200 OK ", false);
            break;

        case 1:
            if (payload instanceof String) {
                resp.out((String) payload);
            } else if (payload instanceof StringBuffer) {
                StringBuffer sb = (StringBuffer) payload;
                resp.out(sb);
            } else {
                throw new IllegalArgumentException("Response CSS data is not a valid type : " + payload);
            }
            resp.addHeader("Content-Type", "text/css");
            resp.commit("HTTP/1.1 200 OK ", false);
            break;

        case 2:
            if (payload instanceof String) {
                resp.out((String) payload);
            } else if (payload instanceof StringBuffer) {
                StringBuffer sb = (StringBuffer) payload;
                resp.out(sb);
            }
            resp.addHeader("Content-Type", "application/x-javascript; charset=UTF-8");
            resp.commit("HTTP/1.1 200 OK ", false);
            break;

        case 3:
            // If the client accepts gzip and compression succeeds, the reply is already sent.
            // Otherwise it falls through to the plain XML body.
            if (FTRequest.isAcceptEncodingGzip(connect)) {
                if (sendGzipped(payload, resp, "application/xml")) {
                    break;
                }
            }

            if (payload instanceof String) {
                resp.out((String) payload);
            } else if (payload instanceof StringBuffer) {
                StringBuffer sb = (StringBuffer) payload;
                resp.out(sb);
            }
            resp.addHeader("Content-Type", "application/xml");
            resp.commit("HTTP/1.1 200 OK ", false);
            break;

        case 4:
            if (FTRequest.isAcceptEncodingGzip(connect)) {
                if (sendGzipped(payload, resp, "text/json")) {
                    break;
                }
            }

            if (payload instanceof String) {
                resp.out((String) payload);
            } else if (payload instanceof StringBuffer) {
                StringBuffer sb = (StringBuffer) payload;
                resp.out(sb);
            }
            resp.addHeader("Content-Type", "text/json; charset=UTF-8");
            resp.commit("HTTP/1.1 200 OK ", false);
            break;

        case 5:
            if (payload instanceof String) {
                resp.out((String) payload);
            } else if (payload instanceof StringBuffer) {
                StringBuffer sb = (StringBuffer) payload;
                resp.out(sb);
            }
            resp.addHeader("Content-Type", "text/plain");
            resp.commit("HTTP/1.1 200 OK ", false);
            break;

        case 6:
            resp.send((byte[]) payload, "application/x-shockwave-flash", timestamp, false);
            break;

        case 7:
            resp.send((byte[]) payload, "image/jpeg", timestamp, false);
            break;

        case 8:
            resp.send((byte[]) payload, "image/gif", timestamp, false);
            break;

        case 9:
            // isNotModified only checks that the header parses to a time after the epoch. It does
            // not compare that time with timestamp, so any valid date gets a 304 with no body.
            if (isNotModified(connect.request)) {
                resp.addHeader("Content-Type", "image/x-png");
                resp.commit("HTTP/1.1 304 Not Modified ", false);
            } else {
                resp.send((byte[]) payload, "image/x-png", timestamp, false);
            }
            break;

        case 11:
            resp.commit("HTTP/1.1 404 Not Found ", false);
            break;

        case 12:
            resp.commit("HTTP/1.1 403 Forbidden ", false);
            break;

        case 13:
            // The payload is JavaScript that is already gzip-compressed.
            resp.addHeader("Content-Encoding", "gzip");
            resp.send((byte[]) payload, "application/x-javascript", timestamp, false);
            break;

        case 14:
            try {
                // HTTP/1.1 chunk framing is a hex length line, the data, then CRLF. For example, a
                // 4096-byte payload sends "1000\r\n", the 4096 bytes, then "\r\n".
                final String chunkSize = Integer.toHexString(((byte[]) payload).length) + "\r\n";
                byte[] body = chunkSize.getBytes("US-ASCII");
                result = connect.response.send(body);
            } catch (UnsupportedEncodingException e) {
            }

            // A failed send ends this chunk early, so the data or trailing CRLF is not written
            // after a broken write.
            if (!result) {
                result = false;
                break;
            }

            result = resp.send((byte[]) payload);
            if (!result) {
                result = false;
                break;
            }

            try {
                byte[] NEW_LINE = "\r\n".getBytes("US-ASCII");
                result = connect.response.send(NEW_LINE);
            } catch (UnsupportedEncodingException e) {
            }

            break;

        case 15:
            try {
                // A zero-length chunk followed by an empty trailer line ends a chunked body.
                byte[] end = "0\r\n\r\n".getBytes("US-ASCII");
                result = connect.response.send(end);
            } catch (UnsupportedEncodingException e) {
            }
            break;

        case 16:
            result = resp.send((byte[]) payload);
            break;

        case 17:
            // Writes nothing and only marks this responder done for isDone.
            done = true;
            break;

        case 18:
            // The payload is the redirect target placed in Location.
            resp.addHeader("Location", (String) payload);
            resp.commit("HTTP/1.1 301 Moved Permanently ", false);
            break;

        default:
            break;
        }
        return result;
    }

    /**
     * Encodes the String or StringBuffer as UTF-8, gzips it and sends it with Content-Encoding
     * gzip and the given type plus a UTF-8 charset. It returns false only when gzip yields null,
     * so the caller then writes the uncompressed body.
     */
    private boolean sendGzipped(Object data, Response resp, String contentType) {

        String content = null;

        if (data instanceof String) {
            content = (String) data;
        } else if (data instanceof StringBuffer) {
            content = data.toString();
        }

        byte[] xml = null;
        try {
            xml = content.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        boolean result = false;
        byte[] body = gzip(xml);
        if (body != null) {
            resp.addHeader("Content-Encoding", "gzip");
            resp.send(body, contentType + "; charset=UTF-8", timestamp, false);
            result = true;
        }

        return result;
    }

    /**
     * A missing header, an unparseable date or a time at or before the epoch counts as modified. A
     * fresh formatter per call avoids locking the shared one.
     */
    private static boolean isNotModified(Request req) {
        final String ifModifiedSince = req.getHeader("If-Modified-Since");
        if (ifModifiedSince == null) {
            return false;
        }

        DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        Date fromDate;
        try {
            fromDate = format.parse(ifModifiedSince);
        } catch (ParseException e) {
            return false;
        }

        if ((fromDate == null) || (fromDate.getTime() <= 0)) {
            return false;
        }
        return true;
    }

    /**
     * close writes the gzip trailer before toByteArray, so the returned bytes form a complete
     * stream. An IOException yields null.
     */
    private static byte[] gzip(byte[] xml) {

        byte[] body = null;
        ByteArrayOutputStream bais = new ByteArrayOutputStream();

        try {
            GZIPOutputStream out = new GZIPOutputStream(bais);
            out.write(xml);
            out.flush();
            out.close();
            body = bais.toByteArray();
        } catch (IOException e) {
        }
        return body;
    }

    public static String formatHttpDate(Date date) {
        synchronized (HTTP_DATE_FORMAT) {
            return HTTP_DATE_FORMAT.format(date);
        }
    }

    /**
     * Internet Explorer gets percent-encoded UTF-8, with the + that URLEncoder uses for spaces
     * turned into %20, so "a b.txt" becomes "a%20b.txt". Mozilla-style agents other than Safari
     * get a base64 encoded word of the form =?UTF-8?B?...?=. Any other agent gets the name
     * unchanged. Each result is wrapped in double quotes.
     */
    private static String encodeFileName(String fileName, HTTPConnect connect) {
        if (FTRequest.isInternetExplorer(connect)) {
            // IE
            try {
                fileName = URLEncoder.encode(fileName, "UTF-8");
                fileName = fileName.replaceAll("\\+", "%20");
            } catch (UnsupportedEncodingException e) {
            }
        } else if (FTRequest.isMozilla(connect) && !FTRequest.isSafari(connect)) {
            // Mozilla
            try {
                byte[] bytes = fileName.getBytes("UTF-8");

                String encodedFileName = java.util.Base64.getEncoder().encodeToString(bytes);
                encodedFileName = encodedFileName.replaceAll("\r\n", "");
                fileName = "=?UTF-8?B?" + encodedFileName + "?=";
            } catch (UnsupportedEncodingException e) {
            }
        }
        
        return '\"' + fileName + '\"';
    }

    public final boolean isDone() {
        return done;
    }

}
