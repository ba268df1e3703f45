package com.zalrelix.comm.http.content;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.http.HttpResponse;

/**
 * The Class HttpRequestPacketIn.
 */
public class HttpRequestPacketIn extends HttpPacketIn {

  /**
   * Instantiates a new http request packet in with unknown length.
   * 
   * @param owner response that created this instance
   * @param offset offset of the packet frame
   * @param buffer data packet
   */
  public HttpRequestPacketIn(HttpResponse owner, int offset, ByteBuffer buffer) {
    // Length is -1 (unknown) and the packet is not marked last.
    super(owner, offset, buffer);
  }

  /**
   * Instantiates a new http request packet in.
   * 
   * @param owner the owner
   * @param offset offset of the packet frame
   * @param buffer packet buffer (may be <code>null</code>)
   * @param length the length
   * @param last the last
   */
  public HttpRequestPacketIn(HttpResponse owner, int offset, ByteBuffer buffer, int length,
                             boolean last) {
    // Only this form can mark the packet as the last one. All other constructors pass last =
    // false.
    super(owner, offset, buffer, length, last);
  }

  /**
   * Instantiates a new http request packet in.
   *
   * @param owner the owner
   * @param offset offset of the packet frame
   * @param length the length
   * @param buffer packet buffer
   */
  public HttpRequestPacketIn(HttpResponse owner, int offset, int length, ByteBuffer buffer) {
    // Same values as the (offset, buffer, length, last) form, with length before buffer and last
    // always false.
    super(owner, offset, length, buffer);
  }

  /**
   * Instantiates a new empty http request packet in.
   *
   * @param owner <code>HttpResponse</code> that created the instance
   * @param length the length
   */
  public HttpRequestPacketIn(HttpResponse owner, int length) {
    // No buffer and offset 0, so isEmpty() returns true. The packet is not marked last.
    super(owner, length);
  }

}
