package com.zalrelix.eim;

import com.zalrelix.comm.CertPathTrustedManager;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.CheckSpoofingHttpsHostnameVerifier;
import com.zalrelix.comm.http.PropertiesConnectionHttpClient;
import com.zalrelix.comm.http.PropertiesConnectionSecureHttpClient;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Creation of Connections.
 */
public abstract class AbstractConnectionFactory {
// ------------------------------ FIELDS ------------------------------

    /**
     * Collection of all defined IConnection.
     */
    protected Map<String, PropertiesConnection> connections = new TreeMap<String, PropertiesConnection>();

    /**
     * Optional proxy.
     */
    protected ProxyEx proxy;

    /**
     * string representation of the SSL protocol
     */
    public final static String PROTOCOL_SSL = "SSL";

    /**
     * string representation of the SSLv3 protocol
     */
    public final static String PROTOCOL_SSLV3 = "SSLv3";

    /**
     * Like PROTOCOL_SSL and PROTOCOL_SSLV3, this is a name to pass as the protocol argument of
     * createSecureConnection or createSecureHttpConnection, which hand it on to the connection
     * unchanged.
     */
    public final static String PROTOCOL_TLS = "TLS";

// --------------------- GETTER / SETTER METHODS ---------------------

    /**
     * Sets the Proxy for all connection produced by this sessionfactory or null.
     *
     * @param proxy
     */
    public void setProxy(ProxyEx proxy) {
        // Each create method reads this field while building a connection, so a new proxy affects
        // only connections created afterwards. A null value is accepted and passed on as is.
        this.proxy = proxy;
    }

// -------------------------- PUBLIC METHODS --------------------------

    /**
     * Sets host for connection.
     *
     * @param id   name of the connection
     * @param host host in dns or ip number form
     */
    public void setConnectionHost(String id, String host) {
        // The first call for an id creates the entry with port -1 as a placeholder until
        // setConnectionPort supplies a real port. Later calls change only the host of the existing
        // entry. TreeMap keys use natural ordering, so a null id throws NullPointerException.
        PropertiesConnection connection = connections.get(id);
        if (connection == null) {
            connection = new PropertiesConnection(host, -1);
            connections.put(id, connection);
        } else
            connection.setHostName(host);
    }

    /**
     * Sets port for connection.
     *
     * @param id   name of the connection
     * @param port port number
     */
    public void setConnectionPort(String id, int port) {
        // This mirrors setConnectionHost: the entry may be created here with a null host. The two
        // setters can be called in either order for the same id.
        PropertiesConnection connection = connections.get(id);
        if (connection == null) {
            connection = new PropertiesConnection(null, port);
            connections.put(id, connection);
        } else
            connection.setPort(port);
    }

    /**
     * Creates and opens a connection. Must be overidden for secure connections.
     *
     * @param hostName the host name
     * @param port     the port
     * @param protocol the protocol.
     * @return the connection.
     * @throws IOException if no connection is passible.
     * @throws KeyManagementException If keymanagement fails.
     * @throws NoSuchAlgorithmException If algorithm cannot be found.
     * @throws KeyStoreException If keystore is corrupt.
     * @throws CertificateException If certificate is corrupt.
     * @throws InvalidAlgorithmParameterException Algorithm is needed for connection.
     */
    public abstract IPropertiesConnection createConnection(String hostName, int port, String protocol) throws IOException,
            NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            CertificateException, InvalidAlgorithmParameterException;

    /**
     * Creates and opens a connection. Must be overidden for secure connections.
     *
     * @param id identfier for connection.
     * @return the connection.
     * @throws IOException                        if no connection is passible.
     * @throws KeyManagementException             if the algorithm does not exist or keydata are invalid.
     * @throws NoSuchAlgorithmException           if the algorithm is not defined.
     * @throws KeyStoreException                  if the keystore is corrupt.
     * @throws CertificateException               if the certificate is corrupt or cannot be found.
     * @throws InvalidAlgorithmParameterException if no algorithm is given or algoithm does not exist.
     */
    public abstract IPropertiesConnection createConnection(String id) throws IOException, NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, CertificateException,
            InvalidAlgorithmParameterException;

// -------------------------- PROTECTED METHODS --------------------------

    /**
     * Creates a trustmanager for SSL connections. Overwrite this method to change the certificate checking.
     *
     * @return the trustmanager to be used.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws InvalidAlgorithmParameterException
     */
    protected X509TrustManager createTrustManager() throws IOException,
            NoSuchAlgorithmException, KeyStoreException, CertificateException,
            InvalidAlgorithmParameterException {
        // This is invoked once per secure connection, plain or HTTP, so each connection receives
        // its own trust manager instance.
        return new CertPathTrustedManager();
    }

    /**
     * Creates a hostnameverifier for HTTPS connections. Overwrite this method to create certificate name checking. Default
     * provides name spoofing check.
     *
     * @return the name verifier
     */
    protected HostnameVerifier createHostnameVerifier() {
        // Only createSecureHttpConnection uses this. The plain secure connection receives no
        // hostname verifier.
        return new CheckSpoofingHttpsHostnameVerifier();
    }

    /**
     * Creates a secure connection.
     *
     * @param idConnection connection id.
     * @param port         port of the connection.
     * @param protocol     protocol to be used.
     * @return a secure connection
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws InvalidAlgorithmParameterException
     * @throws KeyManagementException
     */
    protected final IPropertiesConnectionSecure createSecureConnection(String idConnection, int port, int timeout, String protocol)
            throws IOException, NoSuchAlgorithmException, KeyStoreException,
            CertificateException, InvalidAlgorithmParameterException,
            KeyManagementException {
        // The method is final, so subclasses customise certificate checking through
        // createTrustManager instead. The trust manager is the only element of the TrustManager
        // array.
        return new PropertiesConnectionSecure(idConnection, port, timeout, proxy, protocol, null, new TrustManager[]{createTrustManager()}, null);
    }

    /**
     * Creates a non secure connection.
     *
     * @param idConnection
     * @param port
     * @return the connection
     */
    protected final IPropertiesConnection createPlainConnection(String idConnection, int port, int timeout) {
        // The connection carries the current proxy. No trust manager or protocol applies to plain
        // connections.
        return new PropertiesConnection(idConnection, port, timeout, proxy);
    }

    protected final IPropertiesConnectionSecure createSecureHttpConnection(String idConnection, int port, int timeout, String protocol) throws IOException, NoSuchAlgorithmException, KeyStoreException,
            CertificateException, InvalidAlgorithmParameterException,
            KeyManagementException {
        // This takes the same arguments as createSecureConnection plus a hostname verifier. HTTPS
        // connections therefore get both certificate checking and the spoofing check from
        // createHostnameVerifier.
        return new PropertiesConnectionSecureHttpClient(idConnection, port, timeout, proxy, protocol, null, new TrustManager[]{createTrustManager()}, null, createHostnameVerifier());
    }

    protected final IPropertiesConnection createHttpConnection(String idConnection, int port,
                                                               int timeout) {
        // This is the HTTP counterpart of createPlainConnection; only the proxy is passed through.
        return new PropertiesConnectionHttpClient(idConnection, port, timeout, proxy);
    }
}
