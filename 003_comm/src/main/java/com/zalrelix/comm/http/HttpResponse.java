package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.NameValuePair;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The response to an {@link HttpRequest}: status, headers and how its body is framed. The body
 * goes to the request's content in; a server's response sends the request's content out.
 */
public class HttpResponse extends AbstractHttpMessage implements IHttpResponseClient, IHttpResponseMessage {
    private final HttpRequest request;
    private int statusCode = 0;
    private String statusMessage = "";
    private String httpVersion = "HTTP/1.1";
    private boolean chunked = false;
    private volatile boolean finished = false;
    private final List<NameValuePair> extraHeaders = new ArrayList<NameValuePair>();

    public HttpResponse(HttpRequest request) {
        if (null == request) {
            throw new NullPointerException("request");
        }
        this.request = request;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public URL getUrl() {
        return request.getUrl();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int code) {
        this.statusCode = code;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setReasonPhrase(String phrase) {
        this.statusMessage = null == phrase ? "" : phrase;
    }

    public void setHttpVersion(String httpVersion) {
        this.httpVersion = httpVersion;
    }

    public boolean isChunked() {
        return chunked;
    }

    public void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    public long getTransferLength() {
        return getSequenceNumber();
    }

    public IHttpContentIn getContentIn() {
        return request.getContentIn();
    }

    public IHttpContentOut getContentOut() {
        return request.getContentOut();
    }

    public void setContentOut(IHttpContentOut content) {
        request.setContentOut(content);
    }

    /**
     * @return the Location header, or null
     */
    public String getLocation() {
        return getHeader(KEY_LOCATION);
    }

    /**
     * @return true if the response sends the request elsewhere and the request still follows
     * redirections
     */
    public boolean isRedirect() {
        int c = statusCode;
        return (c == 301 || c == 302 || c == 303 || c == 307 || c == 308) && null != getLocation() && request.isFollowRedirects();
    }

    /**
     * @return true if the connection closes after this response: "Connection: close", or
     * HTTP/1.0 without keep-alive
     */
    @Override
    public boolean isConnectionClose() {
        if (super.isConnectionClose()) {
            return true;
        }
        String c = getHeader(KEY_CONNECTION);
        return "HTTP/1.0".equalsIgnoreCase(httpVersion) && !(null != c && VAL_CONNECTION_KEEP_ALIVE.equalsIgnoreCase(c.trim()));
    }

    /**
     * Stops taking the body, as when a listener cancels the download.
     */
    public void markFinished() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public synchronized void addExtraHeader(NameValuePair header) {
        extraHeaders.add(header);
    }

    @Override
    protected String describeShort() {
        return "response of " + request.getMethod() + ' ' + request.getUrl();
    }

    @Override
    public String toString() {
        return httpVersion + ' ' + statusCode + ' ' + statusMessage + " for " + request.getMethod() + ' ' + request.getUrl() + '\n'
            + super.toString();
    }
}
