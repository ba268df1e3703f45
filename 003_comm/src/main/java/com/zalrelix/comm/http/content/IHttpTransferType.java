package com.zalrelix.comm.http.content;

import com.zalrelix.commonutil.data.base.MimeType;

/**
 * The Interface IHttpTransferType. Tags the instance as Mime typed
 *
 * @see HttpContentOutPart
 * @see MimeType
 */
public interface IHttpTransferType {

  /**
   * Returns type of the content/part that the tagging class holds.
   *
   * @return the mime type
   */
  public MimeType getMimeType();

  /**
   * Retrieves defined transfer encoding for the tagged instance.
   *
   * @return the transfer encoding
   */
  public HttpTransferEncoding getTransferEncoding();

  /**
   * Returns the {@link HttpDisposition} of the tagged instance.
   *
   * @return the content disposition
   */
  public HttpDisposition getDisposition();


}
