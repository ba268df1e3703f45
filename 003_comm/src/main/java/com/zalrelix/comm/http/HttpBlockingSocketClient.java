/*
 * Runs one HTTP exchange at a time over a single blocking socket. doRequest hands the request to
 * executeRequest, which opens or reuses the socket under lock and writes the request head through
 * StreamWriter. It then reads the status line and headers and copies any body into the request's
 * content-in stream, choosing chunked, fixed-length or read-to-end-of-stream framing. The socket
 * field is shared with isConnected and closeTransport and changes only while lock is held, while
 * the reads and writes run on a local copy outside it. Asynchronous execution is not supported and
 * always throws.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.FactorySocket;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.filter.codec.DecoderProtocolException;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.filter.httpcodec.HeaderLineReader;
import com.zalrelix.comm.http.content.HttpContentInSimple;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

/** HTTP client for single transport connection. */
final class HttpBlockingSocketClient extends AbstractHttpClient {

  /**
   * When false, every exchange ends with closeConnection, because executeRequest starts with
   * isConnectionClose already true.
   */
  private final boolean reuseConnection;

  /**
   * Null while no transport is open; executeRequest assigns it and closeTransport resets it, both
   * while holding lock.
   */
  private Socket socket = null;
  private final Object lock = new Object();

  HttpBlockingSocketClient(final IPropertiesConnection p, final boolean reuseConnection) {
    super(p);
    this.reuseConnection = reuseConnection;
  }

  @Override
  public boolean isConnected() {
    synchronized (this.lock) {
      // Taken under the same lock that closeTransport uses to null the field, so the null test and
      // the socket calls see the same socket.
      return super.isConnected() && socket != null && (socket.isConnected() == true || socket.isClosed() == false);
    }
  }

  @Override
  protected void closeTransport() {
    synchronized (this.lock) {
      if (null != socket) {
        if (logClientInfo) {
          CommLogger.getLogger().traceInfo("HTTPCln", "Close socket " + DbgEx.toString(socket) + " connected="
              + socket.isConnected() + " closed=" + socket.isClosed());
        }
        // A failure to close is only logged, so the field is still cleared and the state still
        // becomes Disconnected below.
        if (socket.isConnected() == true || socket.isClosed() == false) {
          try {
            socket.close();
          } catch (final Throwable e) {
            CommLogger.getLogger().traceWarn("HTTPCln", "Cannot properly close socket", e);
          }
        }
        // Clearing the field makes the next executeRequest open a fresh socket instead of reusing
        // this one.
        socket = null;
        setState(ClientState.Disconnected);
      }
    }
  }

  private void executeRequest(final HttpRequest request, final IHttpResponseListener listener)
      throws IOException, DecoderProtocolException {

    final Socket sock;

    synchronized (this.lock) {
      // A socket that exists but no longer counts as connected is torn down first, so the block
      // below opens a new one rather than writing into a dead connection.
      if (null != socket && !isConnected()) {
        closeConnection();
      }

      // Open socket
      if (!isConnected()) {
        setState(ClientState.Connecting);

        this.socket = FactorySocket.connect(connectionProperties);
        this.socket.setKeepAlive(true);

        // If the client state stopped being active during the connect, the request is abandoned
        // with an IOException before anything is sent.
        if (!getState().isActive()) {
          throw new IOException("Client close connection");
        }
        if (logClientInfo) {
          CommLogger.getLogger().traceInfo("HTTPCln", "Create connection " + DbgEx.toString(socket));
        }
        setState(ClientState.Connected);
      } else {
        if (logClientInfo) {
          CommLogger.getLogger().traceInfo("HTTPCln", "Reuse connection " + DbgEx.toString(socket));
        }
      }
      // The local copy lets all socket I/O below run without holding lock, and it keeps working on
      // this socket even if closeTransport nulls the field meanwhile.
      sock = socket;
    }

    // The request timeout becomes the socket read timeout, so any blocking read below that waits
    // longer throws SocketTimeoutException; a value of 0 means reads wait indefinitely.
    sock.setSoTimeout(request.getTimeOut());
    // middle level check
    final URL url = request.getUrl();
    final String method = request.getMethod();

    final IHttpContentOut out = request.getContentOut();
    if (null != out) {
      // These checks run before the request head is written, so a request with a negative length,
      // or with a body on GET or HEAD, fails without sending any bytes.
      if (out.getContentLength() < 0) {
        throw new IllegalArgumentException("Negative outgoing content length" + out);
      }
      if (method.equals("GET") || method.equals("HEAD")) {
        throw new IllegalArgumentException("Try to send content on method " + method);
      }
    }

    IHttpContentIn contentIn = request.getContentIn();

    // Starts true when reuse is disabled or the request asks to close; a Connection close in the
    // response can only add to it later.
    boolean isConnectionClose = !reuseConnection || (request).isConnectionClose();
    try {
      // Send request header
      final OutputStream outStream = sock.getOutputStream();
      HttpRequestWriter.writeRequestHead(request, new StreamWriter(outStream));

      // Process response
      final InputStream inputStream = sock.getInputStream();
      // Create response
      final HttpResponse response = new HttpResponse(request);
      // Read header of response
      String line = HttpStreamUtil.readLine(inputStream, "US-ASCII");
      // Null means the stream ended before any byte arrived.
      if (null == line) {
        throw new IOException("Connection is closed. Cannot read header line");
      }
      // One empty line before the status line is tolerated and skipped; whatever the second read
      // returns goes to parseStatusLine unchanged.
      if (0 == line.length()) {
        if (logClientInfo) {
          CommLogger.getLogger().traceWarn("HTTPCln", "Got empty start line of request " + request, false);
        }
        line = HttpStreamUtil.readLine(inputStream, "US-ASCII");
      }

      HeaderLineReader.parseStatusLine(line, response);
      // Read response headers
      response.setHeaders(Arrays.asList(HttpStreamUtil.readHeaders(inputStream)));

      // Headers are applied before listener.receivedHead, so the listener already sees their
      // effect on the response.
      applyResponseHeaders(response);

      // Notify about received response head
      listener.receivedHead(response);

      isConnectionClose = isConnectionClose || response.isConnectionClose();

      // When canHaveBody is false no body bytes are read, and the listener still gets
      // receivedContent below.
      if (canHaveBody(response)) {
        // A missing content-in gets a HttpContentInSimple that is also stored on the request, so
        // the body stays reachable through it.
        if (null == contentIn) {
          contentIn = new HttpContentInSimple(null);
          request.setContentIn(contentIn);
        }

        // "simple" content stream. arbitrary
        OutputStream responseStream = contentIn.createOutStream(8196L);
        if (null == responseStream) {
          throw new NullPointerException("Response stream on " + method + (": " + url));
        }
        // A chunked body is decoded by readChunked. A non-negative getSequenceNumber is passed to
        // transferData as the exact byte count. Otherwise the count is -1 and the body runs to end
        // of stream, where EOFException ends it normally.
        if (response.isChunked()) {
          readChunked(inputStream, responseStream, contentIn.getPreferredChunkSize(), contentIn.getListenerTransfer());
        } else if (response.getSequenceNumber() >= 0) {
          transferData(false, inputStream, response.getSequenceNumber(), contentIn.getPreferredChunkSize(), false,
              responseStream, false, contentIn.getListenerTransfer());
        } else {
          try {
            transferData(false, inputStream, -1, contentIn.getPreferredChunkSize(), false, responseStream, false,
                contentIn.getListenerTransfer());
          } catch (final EOFException e) {
            // Okay if we come here all context streams read till the end
          }
        }
      }
      // Called after the body is fully read, or right after the head when there is no body.
      listener.receivedContent(response);

      int statusCode = response.getStatusCode();
      // Redirects are not followed here. For example, a 302 with a redirection count of 5 is only
      // logged as an error and is still delivered to the listener unchanged.
      if (request.isFollowRedirects() == true && statusCode >= 300 && statusCode < 400) {
        CommLogger.getLogger().traceErr("HTTPCln", "Got redirection response with follow redirect enabled " + response,
            false);
      }

    } finally {
      // Runs on success and on failure alike. Dispose errors are only logged, so the
      // connection-close step at the end still runs.
      if (null != out) {
        try {
          out.dispose();
        } catch (final IOException e) {
          CommLogger.getLogger().traceWarn("HTTPCln", e);
        }
      }
      if (null != contentIn) {
        try {
          contentIn.dispose();
        } catch (final IOException e) {
          CommLogger.getLogger().traceWarn("HTTPCln", e);
        }
      }
      if (isConnectionClose) {
        closeConnection();
      }
    }
  }

  /**
   * Decodes a chunked body: each round reads a size line, copies that many bytes, then requires
   * exactly CRLF. For example, "5\r\nhello\r\n0\r\n\r\n" copies "hello" in round one and reads its
   * CRLF, then round two sees size 0, copies nothing, reads the final CRLF and stops.
   */
  private void readChunked(
    final InputStream input, final OutputStream output, final int chunkSize, final IListenerTransfer listener)
      throws IOException, DecoderProtocolException {
    boolean last = false;
    while (!last) {
      final String sizeString = HttpStreamUtil.readLine(input, "US-ASCII");
      // End of stream at a size line ends the body without an error.
      if (null == sizeString) {
        return;
      }
      final int size;
      try {
        // Any parse failure is rewrapped as a DecoderProtocolException that carries the raw size
        // line.
        size = HeaderLineReader.parseChunkSize(sizeString);
      } catch (final Exception e) {
        throw new DecoderProtocolException("Invalid chunk size: " + sizeString, e);
      }
      if (size < 0) {
        throw new DecoderProtocolException("Negative chunk size: " + size);
      }
      if (size > 0) {
        transferData(false, input, size, chunkSize, false, output, false, listener);
      }
      // read chunk final separator
      final byte[] buffer = new byte[HttpContentEncoder.CRLF.length];
      int read = 0;
      // The loop repeats because a single read may return fewer bytes than asked.
      while (read < buffer.length) {
        final int n = input.read(buffer, read, buffer.length - read);
        if (n < 0) {
          throw new EOFException("Unexpected end of chunked content");
        }
        read += n;
      }
      if (false == Arrays.equals(buffer, HttpContentEncoder.CRLF)) {
        throw new DecoderProtocolException("Unexpected chunk separator: " + Arrays.toString(buffer));
      }
      last = (size == 0);
    }
  }

  @Override
  protected void doRequest(HttpRequest request, HttpExchange listener)
          throws IOException, ProtocolCodecException {

    executeRequest(request, (IHttpResponseListener) listener);
  }

  @Override
  protected void doExecuteAsync(HttpRequest request, HttpExchange listener) {
    // This client only supports blocking execution through doRequest.
    throw new IllegalStateException("Not implemented non-blocking execute");
  }

  /**
   * Adapts the encoder's BufferSink to the socket's output stream.
   */
  private static class StreamWriter implements HttpContentEncoder.BufferSink {

    private final OutputStream stream;

    public StreamWriter(final OutputStream stream) {
      this.stream = stream;
    }

    @Override
    public void write(ByteBuffer buffer, AbstractHttpMessage message) throws IOException {
      final byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      if (logClientInfo) {
        CommLogger.getLogger().traceInfo("HTTPCln", DbgEx.toString("Write ", bytes, true));
      }
      stream.write(bytes);
      // Each buffer is flushed at once, so the request head reaches the server before
      // executeRequest blocks reading the response.
      stream.flush();

      // Called after the flush, so the message's start time is taken once the bytes were handed to
      // the socket.
      message.markStartTime();
    }

  }

}
