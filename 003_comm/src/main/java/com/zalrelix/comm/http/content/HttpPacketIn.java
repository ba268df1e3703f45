package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.http.IHttpMessage;

/**
 * The Class HttpPacketIn.
 * 
 * @param <E> the owner
 */
public class HttpPacketIn<E extends IHttpMessage> implements IPacketIn {

  /** Owner of this inbound packet. */
  private final E message;

  /** Offset of the buffer frame */
  private final int offset;

  /** Actual data buffer. */
  private final ByteBuffer buffer;

  /**
   * Set only through the full constructor. Every other constructor passes false.
   */
  private final boolean last;

  /** Length of the packet. */
  private final int length;

  /**
   * buffer may be null, which makes the packet empty. A length of -1 means the length is unknown.
   */
  public HttpPacketIn(E msg, int offset, ByteBuffer buffer, int length, boolean last) {
    this.offset = offset;
    this.last = last;
    this.buffer = buffer;
    this.message = msg;
    this.length = length;
  }

  /**
   * Instantiates a new http packet in (empty frame)
   *
   * @param message message this packet belongs to
   * @param length the length
   */
  public HttpPacketIn(E message, int length) {
    // Offset 0 and no buffer, so isEmpty() is true whatever length is given.
    this(message, 0, null, length, false);
  }

  /**
   * Manual override of content-length.
   *
   * @param message message that created this instance
   * @param offset the offset
   * @param length length to be used
   * @param buffer data to be used on creation
   */
  public HttpPacketIn(E message, int offset, int length, ByteBuffer buffer) {
    this(message, offset, buffer, length, false);
  }

  /**
   * Instantiates a new http packet in with unknown length (-1).
   *
   * @param message that created the instance
   * @param offset the offset of the packet frame
   * @param buffer data packet
   */
  public HttpPacketIn(E message, int offset, ByteBuffer buffer) {
    this(message, offset, buffer, -1, false);
  }

  /*
   * (non-Javadoc)
   * @see com.zalrelix.comm.IPacketIn#getBuffer()
   */
  public final ByteBuffer getBuffer() {
    return buffer;
  }

  /**
   * Retrieves owner message instance that created this object.
   *
   * @return the owner
   */
  public final E getMessage() {
    return message;
  }

  /**
   * Empty depends only on the buffer. A packet with length 100 and a null buffer is still empty.
   */
  public boolean isEmpty() {
    return buffer == null;
  }

  public boolean isLast() {
    return last;
  }

  /**
   * -1 when the packet was built without a length.
   */
  public int getLength() {
    return length;
  }

  /*
   * (non-Javadoc)
   * @see com.zalrelix.comm.IPacketIn#getOffset()
   */
  public final int getOffset() {
    return offset;
  }
}
