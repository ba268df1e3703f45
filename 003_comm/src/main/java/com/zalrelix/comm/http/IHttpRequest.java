package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;

import java.net.URL;

/**
 * The Interface IHttpRequest represents http request end point.
 */
public interface IHttpRequest extends IHttpMessage {

    /** The Constant DEFAULT_REQUEST_TIMEOUT. */
    public static final int DEFAULT_REQUEST_TIMEOUT=-1;

    /**
     * Gets the timeout value for this request.
     *
     * @return the timeout value for this request
     */
    public int getTimeOut();

    /**
     * Checks if is follow redirects.
     *
     * @return true, if successful
     */
    public boolean isFollowRedirects();

    /**
     * Gets the redirection count.
     *
     * @return the redirection count
     */
    public int getRedirectionCount();

    /**
     * Gets the content out.
     *
     * @return the content out
     */
    public IHttpContentOut getContentOut();

    /**
     * Gets the content in.
     *
     * @return the content in
     */
    public IHttpContentIn getContentIn();

    /**
     * Sets the content out.
     *
     * @param content the new content out
     */
    public void setContentOut(IHttpContentOut content);

    /**
     * Sets the content in.
     *
     * @param content the new content in
     */
    public void setContentIn(IHttpContentIn content);

    /**
     * Gets the url of this request.
     *
     * @return the url
     */
    public URL getUrl();

    /**
     * Gets the method.
     *
     * @return the method
     */
    public String getMethod();
}
