/*
 * Downloads one resource by trying a list of base URLs in order, appending the same path to each,
 * until one answers with HTTP status 200. The constructor splits a semicolon-separated string into
 * that list, and execute drives the retry loop. Progress goes to the listener as a status: 0
 * before each attempt, 1 after a success, and 2 when every base URL has failed.
 */
package qnext.client.redirect.request;

import com.zalrelix.comm.http.IHttpResponseClient;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

import qnext.client.internal.ServerResponse;
import qnext.client.internal.URLByteListener;
import qnext.client.redirect.connection.DownloadRequest;

public class DownloadTask implements Executable {
    DownloadRequest downloader;
    String[] urls;
    String path;
    URLByteListener listener;
    int connectTimeout, readTimeout;
    Proxy proxy;
    PasswordAuthentication authentication;
    String userAgent;
    String referrer;

    public DownloadTask(DownloadRequest downloader, String urls, String path, URLByteListener list, int connTimeout, int readTimeout,
                        Proxy proxy, PasswordAuthentication pwa, String userAgent, String referrer) {
        this.downloader = downloader;
        // For example, "a;b" gives two base URLs tried in that order, and a string with no ";"
        // gives a one-element array.
        this.urls = urls.split(";");
        this.path = path;
        this.listener = list;
        this.connectTimeout = connTimeout;
        this.readTimeout = readTimeout;
        this.proxy = proxy;
        this.authentication = pwa;
        this.userAgent = userAgent;
        this.referrer = referrer;
    }

    public ServerResponse execute() {
        ServerResponse response = new ServerResponse();
        boolean success = false;
        // i indexes the base URL being tried and only advances after a failure.
        int i = 0;
        // try each mirror in turn until one answers with 200
        do {
            try {
                listener.setStatus(0);
                // The base URL and the path are joined with plain concatenation, so any separating
                // slash must already be in one of them. A malformed URL throws here and counts as
                // a failed attempt.
                IHttpResponseClient resp = downloader.download(new URL(urls[i] + path), listener);
                // A non-200 status is thrown into the same catch as a network error, so both move
                // on to the next base URL. With two URLs that both fail, i goes 0, 1, 2 and the
                // loop stops.
                if (resp.getStatusCode() != 200) {
                    throw new IOException("server error downloading (attempt " + i + "): " + resp.getStatusCode() + ";" + resp.getStatusMessage());
                } else {
                    success = true;
                }
            } catch (Exception ex) {
                i++;
            }
        } while (!success && i < this.urls.length);
        // Success maps to error code 1 and total failure to -1006; neither case carries server
        // data.
        if (success) {
            listener.setStatus(1);
            response.setErrorCode(1);
            response.setServerData(null);
        } else {
            response.setErrorCode(-1006);
            listener.setStatus(2);
            response.setServerData(null);
        }
        return response;
    }
}
