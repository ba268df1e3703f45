package com.zalrelix.comm.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Lenient implementation of HostnameVerifier: accepts any host name, leaving the server's
 * certificate to the trust check of the SSL context.
 */
public class RelaxedHttpsHostnameVerifier implements HostnameVerifier {
    /**
     * Accepts the host name.
     */
    @Override
    public boolean verify(String host, SSLSession sslSession) {
        return true;
    }
}
