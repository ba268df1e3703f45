package com.zalrelix.comm.http;

/**
 * Where a request goes, taken from its URL.
 */
public interface IHttpRequestInfo {
    String getHost();

    int getPort();

    String getPath();

    String getQuery();

    String getProtocol();

    long getId();
}
