package com.zalrelix.comm.http.content;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.http.HttpRequest;

/**
 * The Class HttpResponsePacketIn.
 */
public class HttpResponsePacketIn extends HttpPacketIn {

  /**
   * Instantiates a new http response packet in.
   *
   * @param owner
   * @param offset
   * @param buffer
   */
  public HttpResponsePacketIn(HttpRequest owner, int offset, ByteBuffer buffer) {
    super(owner, offset, buffer);
  }

  /**
   * Instantiates a new http response packet in.
   *
   * @param owner
   * @param offset
   * @param buffer
   * @param length
   * @param last
   */
  public HttpResponsePacketIn(HttpRequest owner, int offset, ByteBuffer buffer, int length, boolean last) {
    super(owner, offset, buffer, length, last);
  }

  /**
   * Instantiates a new http response packet in.
   *
   * @param owner
   * @param offset
   * @param length
   * @param buffer
   */
  public HttpResponsePacketIn(HttpRequest owner, int offset, int length, ByteBuffer buffer) {
    super(owner, offset, length, buffer);
  }

  /**
   * @param owner
   * @param length
   */
  public HttpResponsePacketIn(HttpRequest owner, int length) {
    super(owner, length);
  }


}
