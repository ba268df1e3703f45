/*
 * Checks that the server's leaf certificate was issued for the host being connected to. Subject
 * alternative names come first: DNS entries are matched by pattern and IP entries by exact text.
 * The subject's common names are tried only when the certificate has no DNS entry. Any missing
 * input, unreadable certificate or parse failure gives false.
 */
package com.zalrelix.comm.http;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Strict host name check against the server certificate: the host must be one of the
 * certificate's DNS or IP subject alternative names, or, if it has none, its common name. A
 * wildcard stands for one leftmost label only.
 */
public class CheckSpoofingHttpsHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String host, SSLSession sslSession) {
        if (null == host || null == sslSession) {
            return false;
        }
        X509Certificate cert;
        try {
            Certificate[] certs = sslSession.getPeerCertificates();
            // Only the first certificate, the peer's own, is checked.
            if (certs.length == 0 || !(certs[0] instanceof X509Certificate)) {
                return false;
            }
            cert = (X509Certificate) certs[0];
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        // Brackets around an IPv6 literal are stripped so it can equal an IP entry's text.
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        boolean hasDnsNames = false;
        try {
            Collection<List<?>> alt = cert.getSubjectAlternativeNames();
            if (null != alt) {
                for (List<?> entry : alt) {
                    int type = ((Integer) entry.get(0)).intValue();
                    String name = String.valueOf(entry.get(1)).toLowerCase(Locale.ROOT);
                    // In X.509 general-name numbering, type 2 is a DNS name and type 7 an IP
                    // address.
                    if (type == 2) {
                        hasDnsNames = true;
                        if (matches(h, name)) {
                            return true;
                        }
                    } else if (type == 7 && h.equals(name)) {
                        return true;
                    }
                }
            }
        } catch (CertificateParsingException e) {
            return false;
        }
        // Any DNS entry, matched or not, rules out the common-name fallback; IP entries alone do
        // not.
        if (hasDnsNames) {
            return false;
        }
        try {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType()) && matches(h, String.valueOf(rdn.getValue()).toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        } catch (InvalidNameException e) {
            return false;
        }
        return false;
    }

    /**
     * Example: *.example.com matches a.example.com but not a.b.example.com or example.com, because
     * only the host's first label is cut off. The check for a further dot rejects patterns like
     * *.com.
     */
    private static boolean matches(String host, String pattern) {
        if (pattern.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(pattern.substring(1)) && pattern.indexOf('.', 2) > 0;
        }
        return host.equals(pattern);
    }
}
