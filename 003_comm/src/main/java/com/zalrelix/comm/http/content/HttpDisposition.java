package com.zalrelix.comm.http.content;

/**
 * The Class HttpDisposition.
 */
public class HttpDisposition {

  /** File name. */
  private final String fileName;

  /** The name. */
  private final String name;

  /**
   * @param name may be <code>null</code>
   * @param fileName may be <code>null</code>
   */
  public HttpDisposition(String name, String fileName) {
    this.fileName = fileName;
    // A null name is replaced by "userDataForm", so name is never null and is always written by
    // toString().
    this.name = name != null ? name : defaultName();
  }

  /**
   * Returns the name used by {@link #HttpDisposition(String, String)} in case <code>null</code>
   * is supplied.
   *
   * @return the default name
   */
  protected static String defaultName() {
    return "userDataForm";
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("form-data; name=");
    sb.append("\"").append(name).append("\"");

    // filename is written only when one was given, e.g. form-data; name="a"; filename="b.txt".
    // Both values are placed between quotes exactly as given.
    if (fileName != null) {
      sb.append("; ");
      sb.append("filename=");
      sb.append("\"").append(fileName).append("\"");
    }

    return sb.toString();
  }
}
