/*
 * Lets a client shape a request before executing it: its headers, cookies, timeout, redirect
 * limit, whether redirects are followed, and its method.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.util.NameValuePair;

import java.util.Collection;
import java.util.List;

/**
 * An HTTP request a client builds and executes.
 */
public interface IHttpRequestClient extends IHttpRequest {
    void setHeader(String name, String value);

    void addHeader(String name, String value);

    void addHeader(NameValuePair header);

    void setHeaders(List<NameValuePair> headers);

    void addHeaders(List<NameValuePair> headers);

    void removeHeader(String name);

    void setCookies(Collection<Cookie> cookies);

    void addCookie(Cookie cookie);

    void addCookies(Collection<Cookie> cookies);

    void setTimeOut(int timeOut);

    void setRedirectionCount(int maxRedirections);

    void setFollowRedirects(boolean follows);

    void setMethod(String method);
}
