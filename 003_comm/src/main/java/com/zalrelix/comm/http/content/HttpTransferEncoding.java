package com.zalrelix.comm.http.content;

/**
 * The Enum HttpTransferEncoding.
 * <p/>
 * HTTP content transfer encodings.
 */
public enum HttpTransferEncoding {

  /** 7/8/binary-bit transfer encoding. */
  ENC_7BIT("7bit"), ENC_8BIT("8bit"), ENC_BINARY("binary");

  /** Value. */
  private final String value;

  /**
   * Instantiates a new http transfer encoding.
   *
   * @param value the value
   */
  private HttpTransferEncoding(String value) {
    // This is the token written into headers, e.g. ENC_8BIT gives "8bit".
    this.value = value;
  }

  /**
   * Retrieves value of this {@link HttpTransferEncoding} constant to be placed in headers, etc.
   *
   * @return the value to be placed in headers, etc.
   */
  public String getValue() {
    return value;
  }

}
