/*
 * Sends HTTP and HTTPS requests through HttpURLConnection, carrying a shared header table, cookies
 * and an optional PKCS12 client certificate across calls on one instance. The public fetch and
 * post helpers first set Content-Type, then all go through sendRequest. It copies every stored
 * header onto the connection, writes at most one kind of body, records Set-Cookie values for later
 * requests, and either buffers the reply or hands it chunk by chunk to a TransferListener. Because
 * headers and the SSL context persist, a content type or cookie set by one call also applies to
 * the next.
 */
package qnext.client.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {
    /**
     * Connect timeout in milliseconds, used when no value is passed to the constructor; it is not
     * applied as a read timeout.
     */
    private static final int CONNECT_TIMEOUT = 8000;
    private static final int CHUNK_SIZE = 4096;

    /**
     * Request headers, including Content-Type and Cookie, copied onto each new connection; entries
     * are only replaced, never removed.
     */
    Hashtable headers = new Hashtable();
    String urlPrefix = "";

    KeyStore keyStore = null;
    KeyManagerFactory keyManagerFactory = null;
    Hashtable extraHeaders = null;
    /**
     * Built on the first HTTPS request and then reused, so a certificate loaded after that request
     * is not picked up.
     */
    SSLContext sslContext = null;
    SSLSocketFactory sslSocketFactory = null;
    int timeout = CONNECT_TIMEOUT;

    public HttpClient() {
        headers.put("Content-Type", "text/html");
    }

    public HttpClient(int timeout) {
        headers.put("Content-Type", "text/html");
        this.timeout = timeout;
    }

    /**
     * Loads a PKCS12 bundle and prepares a key manager for client authentication, returning false
     * on any failure, including a null password. Call it before the first HTTPS request, since the
     * SSL context is built once and cached.
     */
    public boolean loadClientCertificate(byte[] p12Data, String password) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(p12Data);
            this.keyStore = KeyStore.getInstance("PKCS12");
            this.keyStore.load(stream, password.toCharArray());
            this.keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            this.keyManagerFactory.init(this.keyStore, password.toCharArray());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setContentType(String contentType) {
        headers.put("Content-Type", contentType);
    }

    public String getContentType() {
        return (String) headers.get("Content-Type");
    }

    public void setBinaryContentType() {
        setContentType("application/octet-stream");
    }

    public void setFormContentType() {
        setContentType("application/x-www-form-urlencoded");
    }

    /**
     * Reads until the stream reports end of data and returns every byte; an empty stream yields a
     * zero-length array.
     */
    protected byte[] readFully(InputStream stream) throws Exception {
        byte[] buffer = new byte[8192];
        int lastRead;
        int totalRead = 0;

        ByteArrayOutputStream aout = new ByteArrayOutputStream();
        do {
            lastRead = stream.read(buffer);
            if (lastRead > 0) {
                aout.write(buffer, 0, lastRead);
                totalRead += lastRead;
            }
        } while (lastRead >= 0);

        return aout.toByteArray();
    }

    /**
     * Copies the upload stream to the connection and reports the running total after each write;
     * the listener must be non-null here.
     */
    private long copyStream(InputStream in, OutputStream out, TransferListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        int lastRead;
        long totalRead = 0;

        do {
            lastRead = in.read(buffer);
            if (lastRead > 0) {
                out.write(buffer, 0, lastRead);
                totalRead += lastRead;
                listener.onProgress(totalRead);
            }
        } while (lastRead >= 0);

        return totalRead;
    }

    /**
     * Returns the next read count, or -1 at end of stream, retrying reads that return 0 so callers
     * never see an empty chunk.
     */
    protected int readSome(InputStream stream, byte[] buffer) throws Exception {
        int lastRead = -1;
        do {
            lastRead = stream.read(buffer);
        } while (lastRead == 0);
        return lastRead;
    }

    public void setHeader(String headerName, String headerValue) {
        headers.put(headerName, headerValue);
    }

    public String getHeader(String headerName) {
        return (String) headers.get(headerName);
    }

    /**
     * Sends a GET with no body under the form content type and decodes the reply with the platform
     * default charset.
     */
    public String getText(String url) throws GeneralSecurityException, MalformedURLException, IOException, Exception {
        setFormContentType();

        byte[] data = sendRequest(url, (byte[]) null, (String)null).getBody();
        return data == null ? null : new String(data);
    }

    public byte[] fetchBytes(String url) throws GeneralSecurityException, MalformedURLException, IOException, Exception {
        setBinaryContentType();
        return sendRequest(url, (byte[]) null, (String)null).getBody();
    }

    /**
     * The reply is streamed to the listener, so the returned body is null.
     */
    public byte[] fetchBytes(String url, TransferListener listener) throws GeneralSecurityException, MalformedURLException, IOException, Exception {
        setBinaryContentType();
        return sendRequest(url, null, null, null, listener).getBody();
    }

    /**
     * The form string is written with DataOutputStream.writeBytes, which keeps only the low byte
     * of each char, and the reply is decoded as ISO-8859-1.
     */
    public String postForm(String url, String postData) throws GeneralSecurityException, MalformedURLException, IOException, Exception {
        setFormContentType();

        byte[] data = sendRequest(url, null, postData).getBody();
        return data == null ? null : new String(data, "ISO-8859-1");
    }

    public byte[] postBytes(String url, byte[] postData) throws GeneralSecurityException, MalformedURLException, IOException, Exception {
        setBinaryContentType();

        return sendRequest(url, postData, null).getBody();
    }

    /**
     * Uploads the stream in chunked mode and passes the reply to the listener; getBytesRead then
     * holds upload bytes plus reply bytes, because the reply loop adds to the upload total.
     */
    public Response postStream(String url, InputStream inStream, TransferListener listener) throws GeneralSecurityException, MalformedURLException, IOException, Exception {
        setBinaryContentType();

        return sendRequest(url, null, null, inStream, listener);
    }

    /**
     * Collects the name=value part of each Set-Cookie header and stores them joined by "; " as the
     * Cookie header. Example: "a=1; Path=/" and "b=2" give "a=1; b=2". Header names are matched
     * case-sensitively, and fields with a null key are skipped.
     */
    protected void storeCookies(HttpURLConnection conn) {
        String headerValue;
        String headerKey;
        String cookies = null;
        for (int i = 0; (headerValue = conn.getHeaderField(i)) != null; i++) {
            headerKey = conn.getHeaderFieldKey(i);

            if (headerKey != null && headerKey.compareTo("Set-Cookie") == 0) {
                String newHeaderValue = headerValue.split(";")[0];
                cookies = cookies == null ? newHeaderValue : cookies + "; " + newHeaderValue;
            }
        }
        // Existing cookies, including ones added by setCookie, are replaced only when the reply
        // set at least one cookie.
        if (cookies != null)
            setHeader("Cookie", cookies);
    }

    /**
     * Appends to the stored Cookie header: with "a=1" stored, setCookie("b", "2") gives "a=1;
     * b=2". Names and values are not encoded.
     */
    public void setCookie(String cookieName, String cookieValue) {
        String cookies = getHeader("Cookie");
        setHeader("Cookie", (cookies == null ? "" : cookies + "; ") + cookieName + "=" + cookieValue);
    }

    /**
     * Result of one request: body is null when a listener received the reply, and bytesRead counts
     * the bytes moved.
     */
    public class Response {
        private long bytesRead = 0;
        private byte[] body = null;

        public Response() {
        }

        public long getBytesRead() {
            return bytesRead;
        }

        public byte[] getBody() {
            return body;
        }

        public void setBytesRead(long bytesRead) {
            this.bytesRead = bytesRead;
        }

        public void setBody(byte[] body) {
            this.body = body;
        }
    }

    /**
     * Performs one request. At most one body is sent, chosen in this order: postForm, then
     * postStream, then postData. Any of them turns on output, which makes HttpURLConnection send a
     * POST. The reply stream and any DataOutputStream opened here are closed in finally, also when
     * the listener aborts.
     */
    protected Response sendRequest(String address, byte[] postData, String postForm, InputStream postStream, TransferListener listener) throws GeneralSecurityException, MalformedURLException, IOException, UnknownHostException, Exception {
        URL url;
        Proxy proxy = null;

        DataOutputStream outStream = null;
        InputStream inStream = null;
        String headerName;
        byte[] result = null;

        Response response = new Response();

        try {
            url = new URL(address);

            // Setup request
            HttpURLConnection connection = (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
            connection.setDoInput(true);
            connection.setConnectTimeout(timeout);
            connection.setUseCaches(false);

            if (postData != null || postForm != null || postStream != null)
                connection.setDoOutput(true);

            // Headers setup
            Enumeration e = headers.keys();
            while (e.hasMoreElements()) {
                headerName = (String) e.nextElement();
                connection.setRequestProperty(headerName, (String) headers.get(headerName));
            }

            // For HTTPS - set optional client keys, using the default trust managers
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                // The context uses the default trust managers and, if a certificate was loaded,
                // its key managers.
                if (sslContext == null) {
                    sslContext = SSLContext.getInstance("SSL");
                    if (keyManagerFactory != null)
                        sslContext.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
                    else
                        sslContext.init(null, null, new SecureRandom());

                    sslSocketFactory = sslContext.getSocketFactory();
                }

                httpsConnection.setSSLSocketFactory(sslSocketFactory);
            }

            if (postForm != null) {
                // Send form request
                outStream = new DataOutputStream(connection.getOutputStream());
                outStream.writeBytes(postForm);
                outStream.flush();
            } else {
                if (postStream != null) {
                    try {
                        // Chunked mode must be set before getOutputStream is first called; it lets
                        // the upload start without a known length.
                        connection.setChunkedStreamingMode(CHUNK_SIZE);
                        try {
                            response.setBytesRead(copyStream(postStream, connection.getOutputStream(), listener));
                        } catch (Throwable th) {
                            th.printStackTrace();
                            throw new IOException(th.getMessage(), th);
                        }
                    } finally {
                        // The source stream is closed and the connection output flushed even when
                        // copying fails.
                        postStream.close();
                        connection.getOutputStream().flush();
                    }
                } else if (postData != null) {
                    // Send post data
                    outStream = new DataOutputStream(connection.getOutputStream());
                    outStream.write(postData);
                    outStream.flush();
                }
            }

            // Cookies are captured before the body is read; reading header fields makes the
            // response headers arrive first.
            storeCookies(connection);
            inStream = connection.getInputStream();
            int lastRead;
            int totalRead = -1;

            // Each chunk goes to onData with its length; a false return aborts with an exception
            // and leaves no body. The loop ends when readSome returns -1.
            if (listener != null) {
                // Hand the response to the listener chunk by chunk instead of buffering it
                byte[] buffer = new byte[CHUNK_SIZE];
                do {
                    lastRead = readSome(inStream, buffer);
                    if (lastRead >= 0) {
                        response.setBytesRead(response.getBytesRead() + lastRead);
                        if (!listener.onData(buffer, lastRead))
                            throw new Exception("abort requested");
                    }
                } while (lastRead > 0);
                result = null;
            } else
                result = readFully(inStream);

            // Get response data
            response.setBody(result);
        } catch (UnknownHostException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            if (inStream != null)
                inStream.close();
            if (outStream != null)
                outStream.close();
        }
        return response;
    }
    protected Response sendRequest(String address, byte[] postData, String postForm) throws GeneralSecurityException, MalformedURLException, IOException, UnknownHostException, Exception {
        return sendRequest(address, postData, postForm, null, null);
    }
}
