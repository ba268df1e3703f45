package com.zalrelix.eim.util.http;

import com.zalrelix.comm.http.HttpRequest;
import com.zalrelix.comm.http.HttpResponse;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.util.NameValuePair;

import java.util.List;

/**
 * A response read by the transports of this library: the status line and the headers as
 * received. The body goes to the content of the request.
 */
public class HttpResponseClient extends HttpResponse {

    /**
     * @param request the request built by FactoryHttp
     * @param statusLine the whole status line, e.g. "HTTP/1.1 404 Not Found"
     */
    public HttpResponseClient(IHttpRequestClient request, int statusCode, String statusLine, List<NameValuePair> headers) {
        super((HttpRequest) request);
        setStatusCode(statusCode);
        if (null != statusLine) {
            final String[] parts = statusLine.trim().split(" ", 3);
            if (parts.length > 0 && parts[0].startsWith("HTTP/")) {
                setHttpVersion(parts[0]);
            }
            setReasonPhrase(parts.length > 2 ? parts[2] : "");
        }
        if (null != headers) {
            addHeaders(headers);
        }
    }
}
