package com.zalrelix.comm.http.content;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.IPacketOut;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.http.CancelledTransferException;
import com.zalrelix.comm.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;

/**
 * Single outbound frame read from the IHttpContentOut of a request, reporting transfer progress
 * to the content's {@link IListenerTransfer}.
 *
 * @see HttpContentOutBase
 * @see HttpContentOutSimple
 */
public class HttpContentOutChunk implements IPacketOut {

  /** Request owning the outbound content. */
  private final HttpRequest response;

  /** Backing content container. */
  private final IHttpContentOut content;

  /** Input stream used to fetch data. */
  private final InputStream stream;

  /** Offset associated with current frame. */
  private final long offset;

  /** Data to be written. */
  private final ByteBuffer buffer;

  /** Size of the chunk */
  private final int size;

  /**
   * Hidden constructor to provide first chunk (start notifications)
   *
   * @param response request owning the content
   *
   * @throws IOException I/O problems when preparing input stream on the content to be transfered
   */
  private HttpContentOutChunk(HttpRequest response) throws IOException {
    this.response = response;

    // create() rejects requests without outbound content before this constructor runs.
    content = response.getContentOut();
    offset = 0;

    if (content != null) {
      // The stream is opened once here and shared by every following chunk.
      stream = content.createInStream();

      if (stream == null)
        throw new NullPointerException("Can not create input stream on content out");


      // pre-send
      try {
        reportProgress(0);
      } catch (IOException e) {
        releaseStream();
        throw e;
      }
    }

    else
      stream = null;

    // Reads the first frame at offset 0. The start event has already gone to the listener.
    try {
      buffer = readChunk(content, stream, offset);
    } catch (IOException e) {
      releaseStream();
      throw e;
    }

    // probably no content to be shipped
    if (buffer == null || stream == null) {
      // A size of 0 ends the chain: the final event is sent and the content is disposed.
      size = 0;

      reportProgress(-1);
      content.dispose();
    }

    else
      size = buffer.remaining();
  }

  /**
   * Instantiates a new http content out chunk following the given one.
   *
   * @param previous the previous neighbor to be used as a stream continuation template
   *
   * @throws IOException I/O error while preparing next chunk
   * @throws CancelledTransferException not an I/O error, associated content has been cancelled
   */
  private HttpContentOutChunk(HttpContentOutChunk previous) throws IOException {
    // Content and stream are taken over from the previous chunk. Only offset, buffer and size are
    // new.
    response = previous.response;
    content = previous.content;
    stream = previous.stream;

    // prev
    offset = previous.size + previous.offset;
    // Progress for the previous frame is reported before the next one is read. Example: previous
    // offset 0 and size 8196 give offset 8196 and a reported length of 8196.
    reportProgress(previous.size);

    // new frame
    buffer = readChunk(content, stream, offset);

    // streaming over or nothing to ship at all
    if (buffer == null || stream == null) {
      size = 0;

      reportProgress(-1);
      content.dispose();
    }

    else
      size = buffer.remaining();
  }

  /**
   * Reports transfer progress to the listener (if any).
   *
   * @param length transfer length (negative signals close/final state)
   *
   * @throws IOException the listener cancelled the transfer
   */
  private void reportProgress(int length) throws IOException {
    int code = 0;
    // Without a listener nothing is reported, so a transfer can only be cancelled when a listener
    // is attached.
    IListenerTransfer listener = content.getListenerTransfer();

    if (null != listener) {

      final EventTransferProgress event;

      // post
      if (length < 0)
        event = new EventTransferProgress(false, offset, content.getContentLength());

      // pre
      else if (offset == 0)
        event = new EventTransferProgress(content.getContentLength());

      // progress
      else
        event = new EventTransferProgress(EventTransferProgress.State.InProgress, length, offset,
            content.getContentLength());

      // listener returning true cancels the transfer
      if (listener.transferProgress(event)) {
        // The cancel event is sent before throwing. createNext does not report this exception to
        // the listener a second time.
        listener.transferProgress(new EventTransferProgress(true, 0, content.getContentLength()));

        throw new CancelledTransferException("Cancelled upload for " + response);
      }
    }
  }

  /**
   * Closes the input stream and disposes the content after the first chunk could not be created.
   */
  private void releaseStream() {
    try {
      stream.close();
      content.dispose();
    } catch (IOException ignored) {
      // the original error is rethrown by the caller
    }
  }

  /**
   * Reads single chunk (frame) of data from associated resource.
   *
   * @param content the content source object
   * @param stream the content input stream
   * @param offset the offset in stream
   *
   * @return the byteBuffer, <code>null</code> when there is nothing more to read
   *
   * @throws IOException the I/O reading error
   */
  private static ByteBuffer readChunk(IHttpContentOut content, InputStream stream, long offset)
      throws IOException {

    // A negative length marks chunked content, whose end is known only when the stream returns -1.
    boolean chunked = content.getContentLength() < 0;
    int len = 0, total = 0;
    long read = 0;

    // plan proper chunk and prepare buffer to read the frame
    int chunkReq = content.getPreferredChunkSize();
    // A preferred size of zero or less falls back to 8196 bytes.
    chunkReq = (chunkReq <= 0) ? 8196 : chunkReq;

    // for chunked content read a full chunk, otherwise not past the content length
    len = chunked ? chunkReq : (int) Math.min(chunkReq, content.getContentLength() - offset);

    // can't read zero-length (mark stream over)
    if (len == 0)
      return null;

    // planned-chunk reader to retrieve data
    byte[] chunk = new byte[len];

    // read the data
    if ((read = stream.read(chunk)) == -1)
      return null;

    // wrap loaded data with a frame description
    ByteBuffer buffer = ByteBuffer.allocate(total = (int) read);
    // read may return fewer bytes than len. Only the bytes actually read go into the buffer, e.g.
    // len 8196 and read 1000 give a 1000-byte buffer.
    buffer.put(chunk, 0, total);

    // Flipped so that remaining() equals the bytes read, which the constructors use as size.
    return buffer.flip();
  }

  /**
   * Reports any exception occurred to the listener (if exists).
   *
   * @param e the e
   */
  private final void reportError(IOException e) {
    // Errors are only passed to the listener here. Rethrowing is left to the caller.
    IListenerTransfer listener = content.getListenerTransfer();
    if (null != listener)
      listener.transferProgress(new EventTransferProgress(e, offset, content.getContentLength()));
  }

  /**
   * Creates the initial outbound chunk of the request's content.
   *
   * @param response the request owning the outgoing content
   *
   * @return the http content out chunk
   *
   * @throws IOException I/O error while preparing the chunk
   * @throws IllegalStateException the request has no outbound content
   */
  public static HttpContentOutChunk create(HttpRequest response) throws IOException {

    // This check keeps create() from reaching the constructor with null content.
    if (response.getContentOut() == null)
      throw new IllegalStateException("No out content while trying to create out chunk");


    return new HttpContentOutChunk(response);
  }


  /**
   * Creates the next chunk. If the chunk can not be created, the content is disposed before the
   * exception is rethrown; I/O errors other than cancellation are reported to the listener.
   *
   * @param previous the previous
   *
   * @return the http content out chunk
   *
   * @throws IOException the ioexception in case the underlying stream fails while constructing
   *         further chunk.
   */
  public static HttpContentOutChunk createNext(HttpContentOutChunk previous) throws IOException {
    HttpContentOutChunk chunk = null;

    try {
      chunk = new HttpContentOutChunk(previous);
    }

    catch (IOException e) {
      // Cancellation was already reported in reportProgress, so only other I/O errors become error
      // events.
      if (false == e instanceof CancelledTransferException)
        previous.reportError(e);

      throw e;
    } finally {
      // chunk is still null whenever the constructor threw, including runtime exceptions. The
      // content is then disposed before the exception leaves this method.
      if (chunk == null) {
        previous.content.dispose();
      }
    }

    return chunk;
  }

  /*
   * (non-Javadoc)
   * @see com.zalrelix.comm.IPacketOut#getBuffer()
   */
  public ByteBuffer getBuffer() {
    return buffer;
  }

  /*
   * (non-Javadoc)
   * @see com.zalrelix.comm.IPacketOut#getTotalLength()
   */
  public long getTotalLength() {
    // -1 for chunked content.
    return content.getContentLength();
  }

  /**
   * Returns the request owning the content.
   *
   * @return the request
   */
  public HttpRequest getResponse() {
    return response;
  }
}
