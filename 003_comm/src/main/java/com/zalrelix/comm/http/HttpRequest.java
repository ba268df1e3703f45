/*
 * Holds one HTTP request: method, URL, optional outgoing and incoming content objects, redirect
 * limit, keep-body flag and a numeric id. The timeout, headers and cookies are stored through the
 * AbstractHttpMessage superclass. Ids come from a static counter shared by all instances, so each
 * new request gets the next number. The copying constructor keeps the source's id when the source
 * is an HttpRequest, so a copy logs under the same number. Host, path, query and port are derived
 * from the URL on each call.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.HttpContentInSimple;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;

import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Representation of Http request
 */
public final class HttpRequest extends AbstractHttpMessage implements IHttpRequestClient, IHttpRequestInfo {

  /**
   * getAndIncrement makes the first request's id 0, the next 1, and so on, even across threads.
   */
  private volatile static AtomicLong idSequence = new AtomicLong(0);
  public static final String DEFAULT_CHARSET = "US-ASCII";

  /**
   * Optional content body stream
   *
   * @see #getContentIn()
   */
  private IHttpContentIn contentIn;

  /**
   * May stay null, in which case the request carries no body and executeRequest skips its body
   * checks.
   */
  private IHttpContentOut contentOut;

  /** Request method. */
  private String method = "GET";

  /** Request URL. */
  private URL url;

  /**
   * Message character set
   */
  protected String charset = DEFAULT_CHARSET;

  /**
   * Only stored and returned by this class.
   */
  private boolean keepBody = false;

  /**
   * A positive value means redirects are followed; setRedirectionCount clamps negative input to 0.
   */
  private int redirectionCount = 5;
  private final long id;

  /**
   * Creates GET request to provided URL.
   *
   * @param url request endpoint
   */
  public HttpRequest(final URL url) {
    this(url, null, null);
  }

  /**
   * Creates request to provided URL with optional content streams
   *
   *
   * @param url request endpoint
   * @param contentIn optional response content
   * @param contentOut optional body stream
   */
  public HttpRequest(final URL url, final IHttpContentIn contentIn, final IHttpContentOut contentOut) {
    super();
    this.contentIn = contentIn;
    this.contentOut = contentOut;
    this.url = url;
    this.id = idSequence.getAndIncrement();
  }

  /**
   * Copies request from http client
   *
   * @param client source request
   */
  HttpRequest(final IHttpRequestClient client) {
    super();
    this.url = client.getUrl();
    this.contentIn = client.getContentIn();
    this.contentOut = client.getContentOut();
    // A copy of an HttpRequest keeps its id; any other IHttpRequestClient source takes a fresh id
    // from the counter.
    if (client instanceof HttpRequest) {
      this.id = ((HttpRequest) client).id;
    } else {
      this.id = idSequence.getAndIncrement();
    }
    // copy from client
    setMethod(client.getMethod());
    setTimeOut(client.getTimeOut());
    setRedirectionCount(client.getRedirectionCount());
    addHeaders(client.getHeaders());
    addCookies(client.getCookies());
  }

  public final int getTimeOut() {
    return super.getExecuteTimeOut();
  }

  public final void setTimeOut(final int timeOut) {
    super.setExecuteTimeOut(timeOut);
  }

  /**
   * Gets response stream
   */
  public final IHttpContentIn getContentIn() {
    // Never returns null: a missing stream is created on first call and stored, so later calls
    // return the same instance.
    if (null == contentIn) {
      contentIn = new HttpContentInSimple();
    }
    return contentIn;
  }

  public final IHttpContentOut getContentOut() {
    return contentOut;
  }

  public final String getMethod() {
    return method;
  }

  public final void setContentOut(final IHttpContentOut contentOut) {
    this.contentOut = contentOut;
  }

  public final void setContentIn(final IHttpContentIn contentIn) {
    this.contentIn = contentIn;
  }

  public final void setMethod(final String method) throws IllegalArgumentException {
    // Only these eight upper-case names pass; "get" or "PATCH" throws IllegalArgumentException and
    // leaves the old method in place.
    if (method.equals("GET") || method.equals("POST") || method.equals("HEAD") || method.equals("OPTIONS")
        || method.equals("PUT") || method.equals("DELETE") || method.equals("TRACE") || method.equals("CONNECT")) {
      this.method = method;
    } else {
      throw new IllegalArgumentException("Invalid request method type.");
    }
  }

  public final URL getUrl() {
    return url;
  }

  public final void setUrl(final URL url) {
    this.url = url;
  }

  public final String getPath() {
    return url.getPath();
  }

  public final String getHost() {
    return url.getHost();
  }

  public final int getPort() {
    final String protocol = url.getProtocol();
    int port = url.getPort();
    if (protocol.toLowerCase().equals("https") && port == -1) {
      port = 443;
    }
    if (protocol.toLowerCase().equals("http") && port == -1) {
      port = 80;
    }
    return port;
  }

  public final String getProtocol() {
    return url.getProtocol();
  }

  public final String getQuery() {
    return url.getQuery();
  }

  public final boolean isFollowRedirects() {
    return getRedirectionCount() > 0;
  }

  public final void setFollowRedirects(final boolean follows) {
    // Enabling restores the default of 5 redirects; disabling sets 0.
    setRedirectionCount(follows ? 5 : 0);
  }

  public final void setRediectionCount(int maxRedirections) {
    setRedirectionCount(maxRedirections);
  }

  public final void setRedirectionCount(int maxRedirections) {
    if (maxRedirections < 0) {
      maxRedirections = 0;
    }
    this.redirectionCount = maxRedirections;
  }

  /** @return redirection count */
  public final int getRedirectionCount() {
    return redirectionCount;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append('[').append(this.id).append("] ");
    sb.append(method).append(' ').append(url).append('\n');
    sb.append("\ttimeout=").append(getExecuteTimeOut());
    sb.append(", redirects=").append(getRedirectionCount());
    sb.append('\n').append(super.toString());
    return sb.toString();
  }

  public boolean isKeepBody() {
    return keepBody;
  }

  public void setKeepBody(boolean keepBody) {
    this.keepBody = keepBody;
  }

  public long getId() {
    return id;
  }

}
