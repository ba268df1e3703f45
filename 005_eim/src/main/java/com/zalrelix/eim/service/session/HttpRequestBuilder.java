package com.zalrelix.eim.service.session;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.content.HttpContentInFile;
import com.zalrelix.comm.http.content.HttpContentInSimple;
import com.zalrelix.comm.http.content.HttpContentOutFile;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.util.Collection;

/**
 * Holds one request plus the response length limit. The factory methods fix the method, body
 * source and response sink that the sender checks before sending.
 */
final public class HttpRequestBuilder {

    private final IHttpRequestClient request;
    private final long maxLength;

    @SuppressWarnings("unchecked")
    private HttpRequestBuilder(final String method,
                               final URL url,
                               final Collection<Cookie> cookies,
                               final IHttpContentOut contentOut,
                               IHttpContentIn contentIn,
                               long maxLengthIn
    ) {
        this.request = FactoryHttp.createRequest(method, url);

        this.maxLength = maxLengthIn;

        // A null collection leaves the request's cookies as created.
        if (null != cookies) {
            request.setCookies(cookies);
        }

        // Set the default headers
        request.addHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5)");
        request.addHeader("Cache-Control", "no-cache");
        // Connection: close asks the server to end the connection after this response, matching
        // the sender's one socket per request.
        request.addHeader("Connection", "close");

        request.setContentOut(contentOut);
        request.setContentIn(contentIn);
    }

    /**
     * Only cookies named exactly "T" or "Y" count, and the match is case-sensitive.
     */
    protected boolean isSessionCookie(Cookie cookie) {
        String name = cookie.getName();
        return ((name.equals("T")) || (name.equals("Y")));
    }

    long getMaxLength() {
        return maxLength;
    }

    IHttpRequestClient getRequest() {
        return request;
    }

    /**
     * Creates a builder to issue a GET Request
     *
     * @param url    Target URL to Send the GET
     * @param cookie Cookies to add into the HTTP Request
     * @return HttpRequestBuilder
     */
    public static final HttpRequestBuilder newGet(URL url,
                                                  Collection cookie,
                                                  long maxLengthIn,
                                                  IListenerTransfer listenerTransfer) {

        final HttpContentInSimple contentIn = new HttpContentInSimple(listenerTransfer);
        return new HttpRequestBuilder("GET", url, cookie, null, contentIn, maxLengthIn);
    }

    /**
     * Creates a builder to issue a GET Request whose response is written to a file
     *
     * @param url    Target URL to Send the GET
     * @param cookie Cookies to add into the HTTP Request
     * @return HttpRequestBuilder
     */
    public static final HttpRequestBuilder newGetFile(URL url,
                                                      Collection cookie,
                                                      File file,
                                                      long maxLengthIn,
                                                      IListenerTransfer listenerTransfer) {

        // Failing here surfaces a missing file when the request is built rather than when it is
        // sent.
        if (null == file) {
            throw new NullPointerException("file");
        }

        final IHttpContentIn contentIn;

        contentIn = new HttpContentInFile(file, listenerTransfer, -1);

        return new HttpRequestBuilder("GET", url, cookie, null, contentIn, maxLengthIn);
    }

    /**
     * Creates a builder to issue a HEAD Request
     *
     * @param url    Target URL to Send the HEAD
     * @param cookie Cookies to add into the HTTP request
     * @return HttpRequestBuilder
     */
    public static final HttpRequestBuilder newHead(URL url, Collection cookie) {
        // HEAD carries no body either way and has no length limit.
        return new HttpRequestBuilder("HEAD", url, cookie, null, null, -1);
    }

    /**
     * Creates a builder to issue a POST Request
     *
     * @param url     Target URL to Send the POST
     * @param cookie  Cookies to add into the HTTP Request
     * @param bufRequest Data to POST
     * @return HttpRequestBuilder
     */
    public static final HttpRequestBuilder newPost(URL url, Collection cookie, byte[] bufRequest) {
        return new HttpRequestBuilder("POST", url, cookie,
                new HttpContentOutSimple(bufRequest), new HttpContentInSimple(), -1);
    }

    public static final HttpRequestBuilder newPostFile(URL url, Collection cookies, File fileRequest, IListenerTransfer listenerTransfer) {
        return new HttpRequestBuilder("POST", url, cookies,
                new HttpContentOutFile(fileRequest, listenerTransfer, -1), new HttpContentInSimple(), -1);
    }

    public static final HttpRequestBuilder newPostBoth(URL url, Collection cookies,
                                                       byte[] dataRequest,
                                                       File fileRequest,
                                                       IListenerTransfer listenerTransfer) {
        if (null == dataRequest) {
            throw new NullPointerException("dataRequest");
        }

        if (null == fileRequest) {
            throw new NullPointerException("fileRequest");
        }

        // The body is the bytes followed by the file: 100 bytes plus a 2048-byte file gives a
        // Content-Length of 2148.
        final CombinedContentOut contentOut = new CombinedContentOut(dataRequest, fileRequest, listenerTransfer);

        return new HttpRequestBuilder("POST", url, cookies,
                contentOut, new HttpContentInSimple(), -1);

    }

    /**
     * Returns string representation for the HTTP Request
     */
    @Override
    public String toString() {
        return request.toString();
    }

    /**
     * Streams the byte array followed by the file contents as one request body.
     */
    private final static class CombinedContentOut implements IHttpContentOut {
        private final byte[] data;
        private final File file;
        private final IListenerTransfer listenerTransfer;

        private InputStream currentStream = null;

        public CombinedContentOut(byte[] data, File file, IListenerTransfer listenerTransfer) {
            this.data = data;
            this.file = file;
            this.listenerTransfer = listenerTransfer;
        }

        /**
         * Each call reopens the file and closes any earlier stream. The body can be produced
         * again, but only the latest stream stays open.
         */
        public synchronized InputStream createInStream() throws IOException {
            if (null != currentStream) {
                dispose();
            }

            final FileInputStream fis = new FileInputStream(file);

            currentStream = new SequenceInputStream(new ByteArrayInputStream(data), fis);

            return currentStream;
        }

        public long getContentLength() {
            // Summed as a long. file.length() is read at call time, so the file must not change
            // before it is streamed.
            return data.length + file.length();
        }

        public IListenerTransfer getListenerTransfer() {
            return listenerTransfer;
        }

        public int getPreferredChunkSize() {
            return -1;
        }

        /**
         * A second call finds no stream and does nothing.
         */
        public synchronized void dispose() throws IOException {
            if (null != currentStream) {
                currentStream.close();
                currentStream = null;
            }
        }
    }
}
