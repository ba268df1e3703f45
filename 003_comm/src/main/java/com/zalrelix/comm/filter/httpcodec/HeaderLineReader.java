package com.zalrelix.comm.filter.httpcodec;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.filter.codec.DecoderProtocolException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.HttpResponse;
import com.zalrelix.comm.util.NameValuePair;

/**
 * Reads the lines of an HTTP head from a buffer and parses status, header and chunk-size lines.
 */
public class HeaderLineReader {

    /**
     * Reads one line ending in LF (a CR before it is dropped), as ISO-8859-1.
     *
     * @return the line, or null with the buffer untouched if no whole line is there yet
     */
    public String readLine(ByteBuffer buf) {
        int start = buf.position();
        int limit = buf.limit();
        for (int i = start; i < limit; i++) {
            if (buf.get(i) == '\n') {
                int end = i;
                if (end > start && buf.get(end - 1) == '\r') {
                    end--;
                }
                char[] chars = new char[end - start];
                for (int j = start; j < end; j++) {
                    chars[j - start] = (char) (buf.get(j) & 0xff);
                }
                buf.position(i + 1);
                return new String(chars);
            }
        }
        return null;
    }

    /**
     * @return the header of a "Name: value" line, or null if the line has no name
     */
    public NameValuePair parseHeader(String line) {
        int colon = line.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        return new NameValuePair(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }

    /**
     * Adds the header of the line to the response, and takes from it the body size, chunked
     * framing and cookies.
     */
    public void parseHeaderLine(String line, HttpResponse response) throws DecoderProtocolException {
        NameValuePair h = parseHeader(line);
        if (null == h) {
            throw new DecoderProtocolException("Invalid header line: " + line);
        }
        response.addHeader(h);
        String name = h.getName();
        String value = h.getValue();
        if (name.equalsIgnoreCase("Content-Length")) {
            try {
                response.setContentLength(Long.parseLong(value));
            } catch (NumberFormatException e) {
                throw new DecoderProtocolException("Invalid content length: " + value, e);
            }
        } else if (name.equalsIgnoreCase("Transfer-Encoding")) {
            if (value.toLowerCase().contains("chunked")) {
                response.setChunked(true);
            }
        } else if (name.equalsIgnoreCase("Set-Cookie")) {
            Cookie c = Cookie.decode(value, response.getRequest().getUrl());
            if (null != c) {
                response.addCookie(c);
            }
        }
    }

    /**
     * Parses "HTTP/1.1 200 OK" into the response's version, status code and message.
     */
    public static void parseStatusLine(String line, HttpResponse response) throws DecoderProtocolException {
        String[] parts = line.trim().split(" ", 3);
        if (parts.length < 2 || !parts[0].toUpperCase().startsWith("HTTP/")) {
            throw new DecoderProtocolException("Invalid status line: " + line);
        }
        try {
            response.setStatusCode(Integer.parseInt(parts[1].trim()));
        } catch (NumberFormatException e) {
            throw new DecoderProtocolException("Invalid status code in: " + line, e);
        }
        response.setHttpVersion(parts[0]);
        response.setReasonPhrase(parts.length > 2 ? parts[2] : "");
    }

    /**
     * @return the size of a chunk-size line ("1a3f", maybe followed by ";extensions")
     * @throws NumberFormatException if it is not hexadecimal
     */
    public static int parseChunkSize(String line) {
        String s = line.trim();
        int semi = s.indexOf(';');
        if (semi >= 0) {
            s = s.substring(0, semi).trim();
        }
        return Integer.parseInt(s, 16);
    }
}
