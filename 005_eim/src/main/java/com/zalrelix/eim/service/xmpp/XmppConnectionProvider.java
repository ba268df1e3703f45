package com.zalrelix.eim.service.xmpp;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.AbstractConnectionFactory;
import com.zalrelix.eim.service.xmpp.chat.HostnameTrustManager;
import com.zalrelix.eim.service.xmpp.chat.util.ServerLookup;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.X509TrustManager;

/**
 * Xmpp connection factory.
 */
public class XmppConnectionProvider extends AbstractConnectionFactory {
    /**
     * Connection to discover.
     */
    public static final String INIT = "Init";
    /**
     * Connection to use.
     */
    public static final String MAIN = "Main";
    /**
     * Connection for FT.
     */
    public static final String FT = "FT";
    /**
     * The security mode of connection
     */
    private SecurityMode securityMode = SecurityMode.TLS;

    /**
     * Not supported method.
     *
     * @param host     the host name.
     * @param port     the port.
     * @param protocol the protocol.
     * @return always null.
     * @throws IOException                        if IO exception.
     * @throws NoSuchAlgorithmException           if algorithm is not found.
     * @throws KeyManagementException             if manage of keys failed.
     * @throws KeyStoreException                  if key store is invalid.
     * @throws CertificateException               if certificate is invalid.
     * @throws InvalidAlgorithmParameterException If algorithm parameter is invalid.
     */
    @Override
    public IPropertiesConnection createConnection(final String host, final int port, final String protocol)
            throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            CertificateException, InvalidAlgorithmParameterException {
        // Connections come only from the keyed variant, so this always returns null.
        return null;
    }

    /**
     * returns the security mode
     *
     * @return security mode
     */
    public SecurityMode getSecurityMode() {
        return securityMode;
    }

    /**
     * set the security mode
     *
     * @param securityMode the security mode
     */
    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    /**
     * init lookup and main connections.
     */
    protected void initMainConnection() {
        // MAIN is derived from INIT only once. Later calls keep the stored MAIN even if INIT or
        // the security mode changes.
        PropertiesConnection con = connections.get(MAIN);
        if (con == null) {
            con = connections.get(INIT);
            if (con == null) {
                throw new IllegalStateException("No init host");
            }
            // The host always comes from the lookup result, even when INIT already carries an
            // explicit port.
            ServerLookup.Result result = ServerLookup.lookup(con.getHostName());
            int port = con.getPort();
            // -1 means no port was given. DISABLED and TLS_REQUIRE use 5222, while TLS and SSL
            // take the port found by the lookup. Any other mode leaves -1.
            if (port == -1) {
                switch (securityMode) {
                    case DISABLED:
                    case TLS_REQUIRE:
                        port = 5222;
                        break;
                    case TLS:
                        port = result.getPort();
                        break;

                    case SSL: {
                        int sslPort = 5223;
                        port = result.getPort();
                        break;
                    }
                    default:
                        break;
                }
            }

            PropertiesConnection mainCon = new PropertiesConnection(result.getHost(), port, con.getTimeOutMs(), proxy);
            connections.put(MAIN, mainCon);
        }
    }

    @Override
    public IPropertiesConnection createConnection(final String key) throws
            IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            CertificateException, InvalidAlgorithmParameterException {
        // Throws IllegalStateException when neither MAIN nor INIT is registered.
        initMainConnection();

        final PropertiesConnection con = connections.get(key);
        // Only the MAIN key produces a connection. INIT, FT and any unknown key fall through to
        // the exception.
        if (MAIN.equals(key) && con != null) {
            switch (securityMode) {
                case DISABLED:
                    return createPlainConnection(con.getHostName(), con.getPort(), con.getTimeOutMs());
                case TLS_REQUIRE:
                case TLS:
                    return createSecureConnection(con.getHostName(), con.getPort(), con.getTimeOutMs(),
                            "TLS");
                case SSL:
                    return createSecureConnection(con.getHostName(), con.getPort(), con.getTimeOutMs(),
                            "TLS");
                default:
                    break;
            }
        }
        throw new IllegalStateException("Unsupported Connection Type" + key);
    }

    /**
     * create hostname trust manager for the init connection.
     *
     * @return the trust manager.
     */
    @Override
    protected X509TrustManager createTrustManager() {
        // Run first so that a missing INIT fails with IllegalStateException rather than a
        // NullPointerException on the next lookup.
        initMainConnection();
        final HostnameTrustManager trustManager = new HostnameTrustManager();
        // Certificates are checked against the INIT host name, not the host returned by the server
        // lookup.
        trustManager.setHostName(connections.get(INIT).getHostName());
        return trustManager;
    }

    /**
     * Security mode
     */
    public enum SecurityMode {
        DISABLED, SSL, TLS, TLS_REQUIRE
    }
}
