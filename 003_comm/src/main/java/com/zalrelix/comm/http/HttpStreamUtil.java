package com.zalrelix.comm.http;

import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.util.NameValuePair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for reading from stream
 */
public class HttpStreamUtil {

  private HttpStreamUtil() {
  }

  /**
   * Read stream till next new line
   *
   * @param stream is a source
   * @return bytes till new line (included) or null if the stream is finished
   * @throws IOException if stream read failed
   */
  public static byte[] readLineBytes(final InputStream stream) throws IOException {
    // Reads one byte at a time so nothing after the line feed is consumed. The body that follows
    // the headers stays in the stream.
    final ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int i; (i = stream.read()) >= 0;) {
      line.write(i);
      if (i == LINE_FEED) {
        break;
      }
    }
    // Null only when no byte was read at all. A last line without a line feed is returned as is.
    return line.size() == 0 ? null : line.toByteArray();
  }

  /**
   * Read stream till next new line
   *
   * @param stream is a source
   * @return string decoded till new line (not included) or null if the stream is finished
   * @throws IOException if stream read failed
   */
  public static String readLine(final InputStream stream, final String charset) throws IOException {
    final byte bytes[] = readLineBytes(stream);
    if (bytes == null) {
      return null;
    }
    // Strips a trailing "\n" or "\r\n"; a lone trailing '\r' is kept. Example: bytes "OK\r\n" (4)
    // give trimEnd 2 and the string "OK".
    final int last = bytes.length;
    int trimEnd = 0;
    if (last > 0 && bytes[last - 1] == LINE_FEED) {
      trimEnd++;
      if (last > 1 && bytes[last - 2] == '\r') {
        trimEnd++;
      }
    }
    return new String(bytes, 0, last - trimEnd, charset);
  }

  /**
   * Reads headers from stream
   * <p>
   * Continuation lines starting with a space or a tab are appended to the previous header value.
   *
   * @param stream of headers
   * @return array of name-value pairs
   * @throws ProtocolException if a header line has no colon
   * @throws IOException if stream failed
   */
  public static NameValuePair[] readHeaders(final InputStream stream) throws IOException {
    final List<NameValuePair> headers = new ArrayList<NameValuePair>();
    String name = null;
    StringBuffer value = null;
    String line;
    while ((line = readLine(stream, "US-ASCII")) != null) {
      // A blank or whitespace-only line ends the header block. End of stream also ends it.
      if (line.trim().length() <= 0) {
        break;
      }
      // A continuation line before any header is silently dropped.
      if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
        if (value != null) {
          value.append(' ');
          value.append(line.trim());
        }
        continue;
      }

      // A header is stored only when the next one starts, so the last one is added after the loop.
      if (name != null) {
        headers.add(new NameValuePair(name, value.toString()));
      }

      final int colon = line.indexOf(":");
      if (colon < 0) {
        throw new ProtocolException("Unable to parse header: " + line);
      }
      name = line.substring(0, colon).trim();
      value = new StringBuffer(line.substring(colon + 1).trim());
    }
    if (name != null) {
      headers.add(new NameValuePair(name, value.toString()));
    }
    return headers.toArray(new NameValuePair[headers.size()]);
  }

  /**
   * <p>
   * Reads chunk till chunk's end: <code>0</code>
   * </p>
   *
   * @param stream
   * @return chunks' string
   * @throws IOException
   */
  public static String readUntilZero(final InputStream stream) throws IOException {
    // BufferedReader reads ahead and uses the platform charset. After return the stream may be
    // positioned past the "0" line.
    BufferedReader in = new BufferedReader(new InputStreamReader(stream));
    StringBuffer out = new StringBuffer();
    String line;
    while ((line = in.readLine()) != null) {
      if (line.equals("0")) {
        break;
      }
      out.append(line);
    }
    return out.toString();
  }

  public static String[] readProxyAuthenticate(final InputStream stream) throws IOException {
    NameValuePair[] headers = HttpStreamUtil.readHeaders(stream);
    ArrayList<String> authenticateStrings = new ArrayList<String>();
    for (int i = 0; i < headers.length; i++) {
      NameValuePair header = headers[i];
      // Case-insensitive name match.
      if (header.getName().equalsIgnoreCase("Proxy-Authenticate")) {
        authenticateStrings.add(header.getValue());
      }
    }
    return authenticateStrings.toArray(new String[authenticateStrings.size()]);
  }

  /**
   * Read all data till the end of stream.
   *
   * @param st source stream
   * @throws IOException
   */
  public static void drain(final InputStream st) throws IOException {
    com.zalrelix.comm.handler.stream.ContentInputStream stream = new com.zalrelix.comm.handler.stream.ContentInputStream(st);
    final byte[] buff = new byte[1024];
    while (stream.read(buff) >= 0) {
    }
  }

  public static int readStatusCode(final ISession session, final InputStream stream) throws IOException,
      ProtocolException {
    // Skips up to ten lines before the status line
    for (int count = 0;; count++) {
      final String line = HttpStreamUtil.readLine(stream, "US-ASCII");
      // Null on the very first read means no reply (IOException). Null later, or 11 lines without
      // a status line, gives ProtocolException.
      if (line == null && count == 0) {
        throw new IOException("The server " + session.getServiceAddress() + " failed to respond");
      }
      if (line != null && StatusLine.isStatusLine(line)) {
        final StatusLine statusLine = new StatusLine(line);
        return statusLine.getStatusCode();
      }
      if (line == null || count >= 10) {
        throw new ProtocolException("The server " + session.getServiceAddress()
            + " failed to respond with a valid HTTP response");
      }
    }
  }

  public static int parseStatusCode(String line) throws IOException {

    // The same line is checked on every pass: null gives IOException, a status line its code,
    // anything else ends in ProtocolException.
    for (int count = 0; count == 0 || line != null && count < 10; count++) {
      if (line == null && count == 0) {
        throw new IOException("The server failed to respond");
      }
      if (line != null && StatusLine.isStatusLine(line)) {
        final StatusLine statusLine = new StatusLine(line);
        return statusLine.getStatusCode();
      }
    }
    throw new ProtocolException("The server  failed to respond with a valid HTTP response");
  }

  /**
   * References an HTTP Status-Line.
   */
  public static class StatusLine {

    private final int statusCode;

    /**
     * Skips leading whitespace, requires "HTTP", then takes the token after the first run of
     * spaces up to the next space or line end. Example: "HTTP/1.1 404 Not Found" gives 404. Index
     * errors from short lines become ProtocolException.
     */
    public StatusLine(String line) throws ProtocolException {
      final int length = line.length();
      int at = 0;
      try {
        while (Character.isWhitespace(line.charAt(at))) {
          ++at;
        }
        int start = at;
        at += 4;
        if (!"HTTP".equals(line.substring(start, at))) {
          throw new ProtocolException("Status-Line '" + line + "' does not start with HTTP");
        }
        start = line.indexOf(" ", at);
        if (start <= 0) {
          throw new ProtocolException("Unable to parse HTTP-Version from the status line: '" + line + "'");
        }
        while (line.charAt(start) == ' ') {
          ++start;
        }
        int end = line.indexOf(" ", start);
        if (end < 0) {
          end = length;
        }
        try {
          statusCode = Integer.parseInt(line.substring(start, end));
        } catch (final NumberFormatException e) {
          throw new ProtocolException("Unable to parse status code from status line: '" + line + "'");
        }
      } catch (final StringIndexOutOfBoundsException e) {
        throw new ProtocolException("Status-Line '" + line + "' is not valid");
      }
    }

    public final int getStatusCode() {
      return statusCode;
    }

    /**
     * Checks only the "HTTP" prefix after leading whitespace. Empty or too-short lines return
     * false instead of throwing.
     */
    public static boolean isStatusLine(String line) {
      try {
        int at = 0;
        while (Character.isWhitespace(line.charAt(at))) {
          ++at;
        }
        String token = line.substring(at, at + 4);
        return "HTTP".equals(token);
      } catch (final StringIndexOutOfBoundsException e) {
      }
      return false;

    }
  }

  private static final int LINE_FEED = '\n';
}
