/*
 * Sends one HTTP request over HttpURLConnection for the transport base class, which calls
 * sendRequest with a prepared builder. The method checks the HTTP method and the request and
 * response streams before opening the connection. It then sets timeouts, headers and cookies,
 * streams a POST body in fixed-length mode, copies the response body into the request's content
 * sink, and wraps the connection in a response object. Each early failure before connecting closes
 * the body stream, and once connected the connection is disconnected in a finally block.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.commonutil.io.stream.StreamUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.packet.ProtocolSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/* package */final class HttpRequestExecutor extends AbstractHttpTransport {

    public HttpRequestExecutor(ClientSettings settings, ProxyEx proxy, ProtocolSession protocol) {
        super(settings, proxy, protocol);
    }

    @Override
    protected IHttpResponseClient sendRequest(HttpRequestBuilder task) throws IOException {
        final URL url = task.getRequest().getUrl();
        final String method = task.getRequest().getMethod();
        final boolean isAnswerSensitive;
        final boolean isPost;

        // Only GET, HEAD and POST are accepted: GET and POST read a response body, HEAD does not,
        // and only POST sends a body.
        if (method.equals("GET")) {
            isAnswerSensitive = true;
            isPost = false;
        } else if (method.equals("HEAD")) {
            isAnswerSensitive = false;
            isPost = false;
        } else if (method.equals("POST")) {
            isAnswerSensitive = true;
            isPost = true;
        } else {
            throw new IllegalArgumentException("Unsupported method: " + method);
        }

        final InputStream inStream;
        final long outLength;

        // With no request body the stream is null and the length is -1; GET and HEAD accept that,
        // but POST is rejected just below.
        final IHttpContentOut outContent = task.getRequest().getContentOut();
        if (null != outContent) {
            inStream = outContent.createInStream();
            outLength = outContent.getContentLength();
        } else {
            inStream = null;
            outLength = -1L;
        }

        if (isPost && (null == inStream)) {
            throw new NullPointerException("Request stream on " + method + ": " + url);
        }

        final IHttpContentIn inContent = task.getRequest().getContentIn();
        // getContentIn is dereferenced for every method, HEAD included, so it must not return
        // null; a null output stream is an error only when a body will be read.
        final OutputStream outStream = inContent.createOutStream(8196L);
        if (isAnswerSensitive && (null == outStream)) {
            StreamUtil.close(inStream);
            throw new NullPointerException("Response stream on " + method + ": " + url);
        }

        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 15 seconds, while the read timeout comes from the
        // request.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(task.getRequest().getTimeOut());
        conn.setRequestMethod(method);
        conn.setDoOutput(isPost);

        if (isPost) {
            // Fixed-length streaming takes an int, so the body length must lie in
            // 1..Integer.MAX_VALUE; each rejection closes the body stream before throwing.
            if (0 >= outLength) {
                StreamUtil.close(inStream);
                throw new IllegalArgumentException("Invalid out size: " + outLength);
            }
            if (outLength > Integer.MAX_VALUE) {
                StreamUtil.close(inStream);
                throw new IllegalArgumentException("Cannot transfer so large data: " + outLength);
            }
            conn.setFixedLengthStreamingMode((int) outLength);
        }
        conn.setDoInput(true);

        for (final NameValuePair header : (List<NameValuePair>) (List) task.getRequest().getHeaders()) {
            conn.setRequestProperty(header.getName(), header.getValue());
        }

        // Accept is set after the request's own headers, and setRequestProperty replaces an
        // existing value, so any Accept the request supplied is overridden.
        conn.setRequestProperty("Accept", "*/*");
        // The Cookie header is added only when the request's cookies produce a non-null header
        // string.
        final String cookieHeader = toCookieHeader(task.getRequest().getCookies());
        if (null != cookieHeader) {
            conn.setRequestProperty("Cookie", cookieHeader);
        }
        conn.setReadTimeout(task.getRequest().getTimeOut());

        // Starts the query
        try {
            // The try-finally below starts only after connect succeeds, so a connect failure
            // closes the body stream here and rethrows.
            conn.connect();
        } catch (IOException e) {
            StreamUtil.close(inStream);
            throw e;
        }
        try {
            if (isPost) {
                // The chunk is clamped to the body length; for example, a preferred chunk of 4096
                // with a 100-byte body sends 100-byte chunks. The int cast cannot overflow because
                // outLength was already checked against Integer.MAX_VALUE.
                int chunkSize = outContent.getPreferredChunkSize();
                if (chunkSize > outLength) {
                    chunkSize = (int) outLength;
                }
                transfer(true, inStream, outLength, chunkSize, true, conn.getOutputStream(), true, outContent.getListenerTransfer());
            }

            // getResponseCode waits for the status line, and HttpURLConnection reports -1 when no
            // valid status line was read.
            int responseCode = conn.getResponseCode();

            if ((-1 == responseCode) && method.equals("HEAD")) {
                // a HEAD response without status is treated as success
                responseCode = 200;
            }

            if (httpDebug) {
                logger.traceInfo(EIMLogger.LogModule.YIM_HTTP, "Server returns " + responseCode + ' ' + conn.getResponseMessage());
            }

            if (isAnswerSensitive) {
                // The body copy is capped by task.getMaxLength() and written to the sink that was
                // obtained before connecting.
                transfer(false, conn.getInputStream(), task.getMaxLength(), inContent.getPreferredChunkSize(), true, outStream, true,
                        inContent.getListenerTransfer());
            }
        } finally {
            conn.disconnect();
        }

        return com.zalrelix.eim.util.http.HttpResponseFactory.create(task.getRequest(), conn);
    }

}
