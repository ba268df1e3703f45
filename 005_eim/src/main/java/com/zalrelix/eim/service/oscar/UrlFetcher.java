package com.zalrelix.eim.service.oscar;

import com.zalrelix.comm.ProxyEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the content of a URL, through the proxy the OSCAR login uses when there is one.
 */
final class UrlFetcher {

    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Told the outcome of one fetch: either the content or the reason it could not be had.
     */
    interface ResultCallback<T> {
        void onError(String error);

        void onResult(T result);
    }

    private final ProxyEx proxy;

    /** A null proxy connects directly. */
    UrlFetcher(final ProxyEx proxy) {
        this.proxy = proxy;
    }

    /**
     * Fetches the bytes on a thread of its own; the callback is called on that thread.
     */
    void fetchAsync(final String url, final ResultCallback<byte[]> callback) {
        final Thread worker = new Thread(new Runnable() {
            public void run() {
                fetchBytes(url, callback);
            }
        }, "OSCAR url fetch");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Fetches the content as UTF-8 text on the calling thread.
     */
    void fetch(final String url, final ResultCallback<String> callback) {
        fetchBytes(url, new ResultCallback<byte[]>() {
            public void onError(final String error) {
                callback.onError(error);
            }

            public void onResult(final byte[] result) {
                callback.onResult(new String(result, StandardCharsets.UTF_8));
            }
        });
    }

    private void fetchBytes(final String url, final ResultCallback<byte[]> callback) {
        final byte[] data;
        try {
            data = read(url);
        } catch (IOException e) {
            callback.onError(url + " : " + e);
            return;
        }
        callback.onResult(data);
    }

    private byte[] read(final String url) throws IOException {
        final URL address = new URL(url);
        final URLConnection connection = (null == proxy) ? address.openConnection()
                : address.openConnection(new Proxy(proxy.getJavaProxyType(),
                        new InetSocketAddress(proxy.getHostProxy(), proxy.getPortProxy())));
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (connection instanceof HttpURLConnection) {
            final int code = ((HttpURLConnection) connection).getResponseCode();
            if (HttpURLConnection.HTTP_OK != code) {
                ((HttpURLConnection) connection).disconnect();
                throw new IOException("HTTP status " + code);
            }
        }
        final InputStream in = connection.getInputStream();
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
