package com.zalrelix.eim.service.xmpp;

import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.xmpp.chat.HostnameTrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Properties connection to XMPP, it can be secure or un-secure.
 */
public class EIMXmppPropertiesConnection extends PropertiesConnectionSecure {
    /**
     * Class logger.
     */
    private final static EIMLogger logger = EIMLogger.getInstance();
    /**
     * Defines which is in use, xmpp (TLS) or SSL.
     */
    private boolean useXmpp = true;
    /**
     * Secure connection.
     */
    private boolean secure = true;
    /**
     * Secure connection is required.
     */
    private boolean secureRequired = false;
    /**
     * Hostname trust manager.
     */
    private HostnameTrustManager trustManager;
    /**
     * The SSL context.
     */
    private SSLContext sslContext;
    /**
     * Whether the SSL context was built here with this object's trust manager.
     */
    private boolean sslContextBuilt = false;

    /**
     * The connection to HOST:PORT using proxy with Security options.
     *
     * @param host           the host.
     * @param port           the port.
     * @param proxy          the proxy.
     * @param sslContext     the SSL context, may be null.
     * @param useXmpp        defines which is in use, xmpp (TLS) or SSL.
     * @param secure         is connection secure.
     * @param secureRequired defines is secure connection is required.
     */
    public EIMXmppPropertiesConnection(final String host, final int port, final ProxyEx proxy,
                                       final SSLContext sslContext, final boolean useXmpp, final boolean secure,
                                       final boolean secureRequired) {
        // The trust manager is created once here and kept for the object's life. setHostName
        // updates its host, and getSLLContext hands it to the context it builds.
        super(host, port, proxy, sslContext);
        this.useXmpp = useXmpp;
        this.secure = secure;
        this.secureRequired = secureRequired;
        this.sslContext = sslContext;
        this.trustManager = new HostnameTrustManager();
        this.trustManager.setHostName(host);
    }

    /**
     * The connection without host with Security options.
     *
     * @param useXmpp        defines which is in use, xmpp (TLS) or SSL.
     * @param secure         is connection secure.
     * @param secureRequired defines is secure connection is required.
     */
    public EIMXmppPropertiesConnection(boolean useXmpp, boolean secure,
                                       boolean secureRequired) {
        // 5222 is the standard XMPP client port, used with in-band TLS; 5223 is the port for SSL
        // from the first byte. The host is null, so it must be set before connecting. The cast
        // picks the SSLContext overload, because a bare null would be ambiguous against the
        // ProxyEx overload.
        this(null, useXmpp
                ? 5222
                : 5223, (SSLContext) null, useXmpp, secure, secureRequired);
    }

    /**
     * The connection to HOST:PORT without proxy with Security options.
     *
     * @param host           the host.
     * @param port           the port.
     * @param useXmpp        defines which is in use, xmpp (TLS) or SSL.
     * @param secure         is connection secure.
     * @param secureRequired defines is secure connection is required.
     */
    public EIMXmppPropertiesConnection(final String host, final int port,
                                       final boolean useXmpp, boolean secure,
                                       boolean secureRequired) {
        // The cast picks the SSLContext overload, because a bare null would be ambiguous against
        // the ProxyEx overload. Both a null SSL context and a null proxy reach the main
        // constructor.
        this(host, port, (SSLContext) null, useXmpp, secure, secureRequired);
    }

    /**
     * The connection to HOST:PORT using proxy with Security options.
     *
     * @param host           the host.
     * @param port           the port.
     * @param proxy          the proxy.
     * @param useXmpp        defines which is in use, xmpp (TLS) or SSL.
     * @param secure         is connection secure.
     * @param secureRequired defines is secure connection is required.
     */
    public EIMXmppPropertiesConnection(final String host, final int port, final ProxyEx proxy,
                                       final boolean useXmpp, final boolean secure, final boolean secureRequired) {
        this(host, port, proxy, null, useXmpp, secure, secureRequired);
    }

    /**
     * The connection to HOST:PORT without proxy with Security options.
     *
     * @param host           the host.
     * @param port           the port.
     * @param sslContext     the SSL context, may be null.
     * @param useXmpp        defines which is in use, xmpp (TLS) or SSL.
     * @param secure         is connection secure.
     * @param secureRequired defines is secure connection is required.
     */
    public EIMXmppPropertiesConnection(final String host, final int port,
                                       final SSLContext sslContext, final boolean useXmpp, final boolean secure,
                                       final boolean secureRequired) {
        this(host, port, null, sslContext, useXmpp, secure, secureRequired);
    }

    /**
     * Is connection secure.
     *
     * @return <code>true</code> if secure.
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Set secure flag.
     *
     * @param secure the secure to set
     */
    public void setSecure(final boolean secure) {
        this.secure = secure;
    }

    /**
     * Is secure connection required.
     *
     * @return the secureRequired
     */
    public boolean isSecureRequired() {
        return secureRequired;
    }

    /**
     * Set secure connection flag.
     *
     * @param secureRequired is secure connection required.
     */
    public void setSecureRequired(final boolean secureRequired) {
        this.secureRequired = secureRequired;
    }

    /**
     * Defines which is in use, xmpp (TLS) or SSL.
     *
     * @return is the connection xmpp or not.
     */
    public boolean isUseXmpp() {
        return useXmpp;
    }

    /**
     * Defines which is in use, xmpp (TLS) or SSL.
     */
    public void setUseXmpp(final boolean useXmpp) {
        this.useXmpp = useXmpp;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public EIMXmppPropertiesConnection clone() {
        // The proxy is deep-copied when present. A context supplied to a constructor is passed by
        // reference and shared with the copy. A context built here is not shared, so the copy
        // builds its own on first use.
        final EIMXmppPropertiesConnection retval = new EIMXmppPropertiesConnection(getHostName(), getPort(),
                null == getProxy() ? null : getProxy().clone(), sslContextBuilt ? null : sslContext, isUseXmpp(),
                isSecure(), isSecureRequired());
        // No constructor takes a timeout, so it is copied after construction.
        retval.setConnectTimeOut(getTimeOutMs());
        return retval;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setHostName(final String host) {
        // Keeps the hostname trust manager on the same host as the connection. Without this,
        // certificates would be checked against a stale name.
        super.setHostName(host);
        trustManager.setHostName(host);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public SSLContext getSLLContext() {
        // Built lazily and cached, so a context passed to a constructor is never replaced. "TLS"
        // is used when useXmpp is set, otherwise "SSL". On either exception the error is logged
        // and null is returned, and the next call tries again.
        if (null == sslContext) {
            try {
                sslContext = createSLLContext(useXmpp
                                ? "TLS"
                                : "SSL",
                        null, new TrustManager[]{trustManager}, null);
                sslContextBuilt = null != sslContext;
            } catch (NoSuchAlgorithmException e) {
                logger
                        .traceErrError(EIMLogger.LogModule.XMPP_CONN, e);
            } catch (KeyManagementException e) {
                logger
                        .traceErrError(EIMLogger.LogModule.XMPP_CONN, e);
            }
        }
        return sslContext;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public String toString() {
        return "XMPP Props secure=" + secure + " required=" + secureRequired + " use xmpp = " + useXmpp + " " +
                super.toString();
    }
}
