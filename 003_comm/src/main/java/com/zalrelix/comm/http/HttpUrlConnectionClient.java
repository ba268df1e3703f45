/*
 * Runs HTTP requests through the JDK's HttpURLConnection. doRequest opens a connection under the
 * lock and sets it up: TLS, method, timeouts, redirects, headers, cookies and proxy credentials.
 * It streams any outgoing body, then reads the status and headers into an HttpResponse and tells
 * the exchange about the head. After that it copies the body into the request's content-in,
 * reports the content, and closes if the response asks. doExecuteAsync runs doExecute on a new
 * daemon thread. closeTransport disconnects the last connection opened. The lock guards both that
 * field and the state changes.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.socket.nio.TimeoutFormatter;
import com.zalrelix.comm.util.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP client over the JDK's HttpURLConnection.
 */
final class HttpUrlConnectionClient extends AbstractHttpClient {
    /**
     * Each doRequest replaces this with the connection it opens, and closeTransport disconnects
     * and clears it.
     */
    private HttpURLConnection connection = null;
    private final Object lock = new Object();

    HttpUrlConnectionClient(IPropertiesConnection properties) {
        super(properties);
    }

    @Override
    protected void closeTransport() {
        synchronized (lock) {
            if (null != connection) {
                connection.disconnect();
                connection = null;
            }
            // The state becomes Disconnected even when no connection is held.
            setState(ClientState.Disconnected);
        }
    }

    @Override
    protected void doExecuteAsync(final HttpRequest request, final HttpExchange exchange) {
        // Every async call starts its own thread, so concurrent requests each get one.
        Thread t = new Thread(new Runnable() {
            public void run() {
                doExecute(request, exchange);
            }
        }, "HttpUrlConnectionClient-" + clientId);
        // A daemon thread does not keep the JVM alive while a request is still running.
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void doRequest(HttpRequest request, HttpExchange exchange) throws IOException, ProtocolCodecException {
        ProxyEx prx = connectionProperties.getProxy();
        Proxy proxy = Proxy.NO_PROXY;
        if (null != prx) {
            proxy = new Proxy(prx.getJavaProxyType(), new InetSocketAddress(prx.getHostProxy(), prx.getPortProxy()));
        }
        HttpURLConnection c;
        synchronized (lock) {
            // Only Created or Disconnected moves to Connecting, so a client already Connected
            // keeps its state across requests.
            if (getState() == ClientState.Created || getState() == ClientState.Disconnected) {
                setState(ClientState.Connecting);
            }
            c = (HttpURLConnection) request.getUrl().openConnection(proxy);
            connection = c;
        }
        if (c instanceof HttpsURLConnection && connectionProperties instanceof IPropertiesConnectionSecure) {
            HttpsURLConnection https = (HttpsURLConnection) c;
            https.setSSLSocketFactory(((IPropertiesConnectionSecure) connectionProperties).getSLLContext().getSocketFactory());
            // A custom hostname verifier is set only for this properties type; other secure
            // properties keep the connection's default.
            if (connectionProperties instanceof PropertiesConnectionSecureHttpClient) {
                https.setHostnameVerifier(((PropertiesConnectionSecureHttpClient) connectionProperties).getVerifier());
            }
        }
        c.setRequestMethod(request.getMethod());
        c.setConnectTimeout(TimeoutFormatter.format(connectionProperties.getTimeOutMs()));
        // A negative request timeout is clamped to 0, which HttpURLConnection treats as no read
        // timeout.
        c.setReadTimeout(Math.max(0, request.getTimeOut()));
        c.setInstanceFollowRedirects(request.isFollowRedirects());
        c.setUseCaches(false);
        for (NameValuePair h : request.getHeaders()) {
            c.addRequestProperty(h.getName(), h.getValue());
        }
        String cookies = HttpRequestWriter.formatCookies(request.getCookies());
        if (null != cookies) {
            // setRequestProperty replaces any Cookie header already added from the request's
            // headers.
            c.setRequestProperty("Cookie", cookies);
        }
        if (null != prx && prx.isHttp() && null != prx.getAuth()) {
            PasswordAuthentication a = prx.getAuth();
            // Basic credentials are "user:password" in ISO-8859-1, then Base64; for example "u:p"
            // gives "Basic dTpw".
            String pair = a.getUserName() + ':' + new String(a.getPassword());
            c.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes("ISO-8859-1")));
        }
        IHttpContentOut out = request.getContentOut();
        if (null != out) {
            long length = out.getContentLength();
            c.setDoOutput(true);
            // A known length (0 or more) uses fixed-length streaming; -1 switches to chunked
            // streaming with the body's preferred chunk size.
            if (length >= 0) {
                c.setFixedLengthStreamingMode(length);
            } else {
                c.setChunkedStreamingMode(out.getPreferredChunkSize());
            }
            OutputStream os = c.getOutputStream();
            transferData(length >= 0, out.createInStream(), length, out.getPreferredChunkSize(), true, os, true, out.getListenerTransfer());
        }
        // getResponseCode finishes sending the request and reads the status line.
        int status = c.getResponseCode();
        synchronized (lock) {
            // Only a client still Connecting becomes Connected, so one closed in the meantime is
            // not revived.
            if (getState() == ClientState.Connecting) {
                setState(ClientState.Connected);
            }
        }
        HttpResponse response = new HttpResponse(request);
        response.setStatusCode(status);
        response.setReasonPhrase(c.getResponseMessage());
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            // HttpURLConnection reports the status line under a null key, so it is skipped here.
            if (null == e.getKey()) {
                continue;
            }
            for (String v : e.getValue()) {
                response.addHeader(new NameValuePair(e.getKey(), v));
            }
        }
        applyResponseHeaders(response);
        exchange.receivedHead(response);
        if (canHaveBody(response)) {
            // For 400 and above the body comes from the error stream, which may be null, so the
            // body is then not read.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (null != in) {
                IHttpContentIn contentIn = request.getContentIn();
                // -1 when the head gives no length.
                long length = response.getSequenceNumber();
                OutputStream body = contentIn.createOutStream(length);
                transferData(false, in, length, contentIn.getPreferredChunkSize(), true, body, false, contentIn.getListenerTransfer());
            }
        }
        exchange.receivedContent(response);
        if (response.isConnectionClose()) {
            closeConnection();
        }
    }
}
