package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.commonutil.data.base.MimeType;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Simple implementation of IHttpContentOut holding an in-memory byte array. When the content is
 * marked as chunked, its length is reported as unknown (-1).
 *
 * @see IHttpContentOut
 */
public class HttpContentOutSimple extends HttpContentOutBase {

  /** Data to be sent. */
  private final byte[] data;

  /**
   * Instantiates a new http content out simple. Does not attach transfer listener.
   *
   * @param data data to be sent
   *
   * @throws NullPointerException some params must not be <code>null</code> (denoted)
   */
  public HttpContentOutSimple(byte[] data) throws NullPointerException {
    // No listener, preferred chunk -1 and not chunked. The -1 is passed to the base class
    // unchanged.
    this(data, null, -1, false);
  }

  /**
   * A version of {@link #HttpContentOutSimple(byte[])} allowing to attach transfer listener.
   *
   * @param data the data to send
   * @param listener listener to notify on data transfer (optional)
   *
   * @throws NullPointerException some params must not be <code>null</code> (denoted)
   */
  public HttpContentOutSimple(byte[] data, IListenerTransfer listener) throws NullPointerException {
    this(data, listener, -1, false);
  }

  /**
   * A version of {@link #HttpContentOutSimple(byte[], IListenerTransfer)} allowing to explicitly
   * specify chunk size preferred for this content out instance.
   *
   * @param data the data to send
   * @param listener listener to notify on data transfer (optional)
   * @param preferredChunk the preferred chunk size
   *
   * @throws NullPointerException some params must not be <code>null</code> (denoted)
   */
  public HttpContentOutSimple(byte[] data, IListenerTransfer listener, int preferredChunk)
      throws NullPointerException {
    this(data, listener, preferredChunk, false);
  }

  /**
   * A version of {@link #HttpContentOutSimple(byte[], IListenerTransfer, int)} allowing to
   * mark the content as chunked.
   *
   * @param data data to send
   * @param listener transfer listener (optional)
   * @param preferredChunk preferred chunk
   * @param chunked mark this content payload should be chunked
   *
   * @throws NullPointerException if data == null (denoted)
   */
  public HttpContentOutSimple(byte[] data, IListenerTransfer listener, int preferredChunk,
                              boolean chunked) throws NullPointerException {
    super(listener, preferredChunk, chunked);

    // This check runs after super(), so a null array still reaches the base constructor before the
    // exception is thrown.
    if (null == data)
      throw new NullPointerException("data");

    this.data = data;
  }

  /*
   * (non-Javadoc)
   * @see com.zalrelix.comm.http.content.IHttpContentOut#dispose()
   */
  public void dispose() throws IOException {
    // no-op: in-memory content
  }

  /*
   * (non-Javadoc)
   * @see com.zalrelix.comm.http.content.IHttpContentOut#createInStream()
   */
  public InputStream createInStream() throws IOException {
    // Each call returns a new stream over the same array, so the content can be read again from
    // the start.
    return new ByteArrayInputStream(data);
  }

  /*
   * (non-Javadoc)
   * @see com.zalrelix.comm.http.content.IHttpContentOut#getContentLength()
   */
  public long getContentLength() {
    // Chunked content reports -1 even though the array size is known. A 10-byte array gives 10
    // when not chunked and -1 when chunked.
    return isChunked() ? -1 : data.length;
  }

  /**
   * Creates {@link HttpContentOutPart} wrapping this content.
   *
   * @param name part
   *
   * @return the newly created wrapper
   */
  public HttpContentOutPart toContentPart(String name) {
    // The part constructor rejects length -1, so calling this on chunked content throws
    // IllegalArgumentException. No file name is set on the part.
    return new HttpContentOutPart(this, HttpTransferEncoding.ENC_8BIT,
        MimeType.MT_TEXT_APP_STREAM, null, name);

  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "HttpContentOutSimple" + DbgEx.toString(this) + ", size=" + data.length;
  }


}
