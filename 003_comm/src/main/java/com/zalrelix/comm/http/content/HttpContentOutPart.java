package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.commonutil.data.base.MimeType;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Class HttpContentOutPart.
 */
public final class HttpContentOutPart implements IHttpContentOut, IHttpTransferType {

  /** Mime type of the part */
  final MimeType mimeType;

  /** Transfer encoding */
  final HttpTransferEncoding transferEncoding;

  /** Arbitrary content of the part. */
  final IHttpContentOut content;

  /** Content-Disposition of the part. */
  final HttpDisposition disposition;

  /**
   * @param content must not be <code>null</code>
   * @param transferEncoding must not be <code>null</code>
   * @param mimeType must not be <code>null</code>
   * @param fileName (optional)
   * @param name part (if <code>null</code>, defaults to "userDataForm")
   *
   * @throws NullPointerException some params must not be <code>null</code> (denoted)
   * @throws IllegalArgumentException length is unknown for the content
   */
  public HttpContentOutPart(IHttpContentOut content, HttpTransferEncoding transferEncoding,
                            MimeType mimeType, String fileName, String name) {

    if (content == null) {
      throw new NullPointerException("Content must not be null");
    }

    if (transferEncoding == null) {
      throw new NullPointerException("Transfer encoding");
    }

    if (mimeType == null) {
      throw new NullPointerException("Mime type");
    }

    // A part needs a known length. -1 marks unknown length, so a chunked HttpContentOutSimple,
    // which reports -1, is rejected here.
    if (content.getContentLength() == -1) {
      throw new IllegalArgumentException("Part does not have a proper length ");
    }


    this.mimeType = mimeType;
    this.transferEncoding = transferEncoding;
    this.content = content;
    // A null name becomes the HttpDisposition default. A null fileName is kept and is then left
    // out of the disposition text.
    this.disposition = new HttpDisposition(name, fileName);
  }

  /**
   * Stream, length, listener, chunk size and disposal all pass through to the wrapped content. The
   * part itself only adds mime type, transfer encoding and disposition.
   */
  public InputStream createInStream() throws IOException {
    return content.createInStream();
  }

  public long getContentLength() {
    return content.getContentLength();
  }

  public IListenerTransfer getListenerTransfer() {
    return content.getListenerTransfer();
  }

  public int getPreferredChunkSize() {
    return content.getPreferredChunkSize();
  }

  public void dispose() throws IOException {
    content.dispose();
  }

  public MimeType getMimeType() {
    return mimeType;
  }

  public HttpTransferEncoding getTransferEncoding() {
    return transferEncoding;
  }

  public HttpDisposition getDisposition() {
    return disposition;
  }



}
