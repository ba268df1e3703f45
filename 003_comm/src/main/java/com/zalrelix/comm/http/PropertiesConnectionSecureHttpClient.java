package com.zalrelix.comm.http;

import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The Class PropertiesConnectionSecureHttpClient is the properties of secure connection to the http server.
 */
public class PropertiesConnectionSecureHttpClient extends PropertiesConnectionSecure {

    /** The hostname verifier. */
    private final HostnameVerifier hostname_verifier;

    /**
     * Instantiates a new properties connection secure http client.
     *
     * @param hostName the host name or ip address
     * @param port the port number
     * @param timeoutMs the timeout value in milliseconds
     * @param proxy the proxy necessary to connect to the https server
     * @param keyStoreType the key store type
     * @param keyStorePath the key store path
     * @param keyStorePassword the key store password
     * @param trustStorePassword the trust store password
     * @param trustStoreType the trust store type
     * @param protocol the protocol
     * @param hostname_verifier the hostname verifier
     * @throws NullPointerException in case of any null input parameter
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws NoSuchAlgorithmException in case of no such algorithm.
     * @throws KeyManagementException the key management exception in case of any exception
     * @throws KeyStoreException the key store exception in case of any exception
     * @throws CertificateException the certificate exception in case of any exception
     * @throws UnrecoverableKeyException the unrecoverable key exception in case of any exception
     * @throws NoSuchProviderException the no such provider exception in case of no provider is found
     */
    public PropertiesConnectionSecureHttpClient(String hostName, int port, int timeoutMs, ProxyEx proxy, String keyStoreType,
            String keyStorePath, String keyStorePassword, String trustStorePassword, char[] trustStoreType, String protocol,
            HostnameVerifier hostname_verifier) throws NullPointerException, IOException, NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, CertificateException, UnrecoverableKeyException, NoSuchProviderException {
        // The base class builds the secure context from the key and trust store settings. Any
        // failure surfaces as one of the declared exceptions before the verifier is stored.
        super(hostName, port, timeoutMs, proxy, keyStoreType, keyStorePath, keyStorePassword, trustStorePassword, trustStoreType,
                protocol);
        // Stored as given, possibly null. HttpClientConnection.verifierFor substitutes a
        // CheckSpoofingHttpsHostnameVerifier when this is null.
        this.hostname_verifier = hostname_verifier;
    }

    /**
     * Instantiates a new properties connection secure http client.
     *
     * @param hostName the host name or ip address
     * @param port the port number
     * @param timeoutMs the timeout value in milliseconds
     * @param proxy the proxy necessary to connect to the https server
     * @param protocol the protocol
     * @param keyManagers the key managers
     * @param trustManagers the trust managers
     * @param random the random
     * @param hostname_verifier the hostname verifier
     * @throws NoSuchAlgorithmException in case of no such algorithm.
     * @throws KeyManagementException the key management exception in case of any exception
     */
    public PropertiesConnectionSecureHttpClient(String hostName, int port, int timeoutMs, ProxyEx proxy, String protocol,
            KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random, HostnameVerifier hostname_verifier)
            throws NoSuchAlgorithmException, KeyManagementException {
        // The context comes from the given key managers, trust managers and random source. No
        // store files are read.
        super(hostName, port, timeoutMs, proxy, protocol, keyManagers, trustManagers, random);
        this.hostname_verifier = hostname_verifier;
    }

    /**
     * Instantiates a new properties connection secure http client.
     *
     * @param hostName the host name or ip address
     * @param port the port number
     * @param timeoutMs the timeout value in milliseconds
     * @param proxy the proxy necessary to connect to the https server
     * @param sslContext the ssl context
     * @param hostname_verifier the hostname verifier
     */
    public PropertiesConnectionSecureHttpClient(String hostName, int port, int timeoutMs, ProxyEx proxy, SSLContext sslContext,
            HostnameVerifier hostname_verifier) {
        // Reuses an already built SSLContext and declares no checked exceptions. clone and
        // HttpClientConnection use this constructor to rewrap existing settings.
        super(hostName, port, timeoutMs, proxy, sslContext);
        this.hostname_verifier = hostname_verifier;
    }

    /**
     * Instantiates a new properties connection secure http client.
     * 
     * @param hostName the host name or ip address
     * @param port the port number of http server
     * @param proxy the proxy necessary to connect to the http server
     * @param protocol the protocol
     * @throws NoSuchAlgorithmException in case of no such algorithm.
     * @throws KeyManagementException the key management exception in case of any exception
     */
    public PropertiesConnectionSecureHttpClient(String hostName, int port, ProxyEx proxy, String protocol)
            throws NoSuchAlgorithmException, KeyManagementException {
        super(hostName, port, proxy, protocol);
        // This is the one constructor that never leaves the verifier null.
        this.hostname_verifier = new CheckSpoofingHttpsHostnameVerifier();
    }

    /**
     * Gets the hostname verifier.
     *
     * @return the verifier
     */
    public HostnameVerifier getVerifier() {
        // May be null for objects built by the first three constructors.
        return hostname_verifier;
    }

    /**
     * Clones the current properties of secure http connection
     *
     * @return the cloned properties of secure connection to the http server
     */
    @Override
    public PropertiesConnectionSecureHttpClient clone() {
        // The copy shares the SSLContext and the verifier instance with this object, and only the
        // proxy is cloned. Going through the SSLContext constructor means no key store is loaded
        // again.
        return new PropertiesConnectionSecureHttpClient(getHostName(), getPort(), getTimeOutMs(),
                null == getProxy() ? null : this.getProxy().clone(), getSLLContext(), this.getVerifier());
    }
}
