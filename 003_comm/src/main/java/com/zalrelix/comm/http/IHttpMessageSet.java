package com.zalrelix.comm.http;

import com.zalrelix.comm.util.NameValuePair;

import java.util.List;

/**
 * Setting the headers and cookies of an HTTP message.
 */
public interface IHttpMessageSet extends IHttpMessage {
    void setHeader(String name, String value);

    void addHeader(NameValuePair header);

    void setHeaders(List<NameValuePair> headers);

    void removeHeader(String name);

    void addCookie(Cookie cookie);
}
