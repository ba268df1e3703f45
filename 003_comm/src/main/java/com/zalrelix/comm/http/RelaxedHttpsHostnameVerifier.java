package com.zalrelix.comm.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Default implementation of HostnameVerifier. Hands the check over to the platform's default verifier.
 */
public class RelaxedHttpsHostnameVerifier implements HostnameVerifier {
    /**
     * Verifies the host name with the platform's default verifier.
     */
    @Override
    public boolean verify(String host, SSLSession sslSession) {
        // The default is looked up on every call, so a later change to the platform default takes
        // effect here too.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
    }
}
