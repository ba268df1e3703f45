package com.zalrelix.eim.util.http;

import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.util.NameValuePair;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds responses from the state of a finished URL connection.
 */
public final class HttpResponseFactory {
    private HttpResponseFactory() {
    }

    /**
     * The status and every header field of the connection; the status line is field 0.
     */
    public static HttpResponseClient create(IHttpRequestClient request, HttpURLConnection connection) throws IOException {
        final List<NameValuePair> headers = new ArrayList<NameValuePair>();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (null == entry.getKey()) {
                continue;
            }
            for (String value : entry.getValue()) {
                headers.add(new NameValuePair(entry.getKey(), value));
            }
        }
        int status = connection.getResponseCode();
        if (-1 == status && "HEAD".equals(request.getMethod())) {
            status = 200;
        }
        return new HttpResponseClient(request, status, connection.getHeaderField(0), headers);
    }
}
