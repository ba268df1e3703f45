package com.zalrelix.comm;

import java.net.PasswordAuthentication;
import java.net.Proxy;

/**
 * A proxy to connect through: HTTP or SOCKS, its address, the credentials to log on with, and
 * the host and domain for NTLM log-ons.
 */
public class ProxyEx implements Cloneable {

    public static enum Type {
        HTTP, SOCKS
    }

    private final Type type;
    private final String hostProxy;
    private final int portProxy;
    private final PasswordAuthentication auth;
    private final String hostNtlm;
    private final String domainNtlm;

    public ProxyEx(Type type, String hostProxy, int portProxy, PasswordAuthentication auth, String hostNtlm, String domainNtlm) {
        if (null == type) {
            throw new NullPointerException("type");
        }
        if (null == hostProxy) {
            throw new NullPointerException("hostProxy");
        }
        this.type = type;
        this.hostProxy = hostProxy;
        this.portProxy = portProxy;
        this.auth = auth;
        this.hostNtlm = hostNtlm;
        this.domainNtlm = domainNtlm;
    }

    public ProxyEx(Type type, String hostProxy, int portProxy) {
        this(type, hostProxy, portProxy, null, null, null);
    }

    public Type getType() {
        return type;
    }

    public boolean isHttp() {
        return type == Type.HTTP;
    }

    public boolean isSocks() {
        return type == Type.SOCKS;
    }

    public Proxy.Type getJavaProxyType() {
        return isHttp() ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
    }

    public String getHostProxy() {
        return hostProxy;
    }

    public int getPortProxy() {
        return portProxy;
    }

    /**
     * @return the user name and password for the proxy, or null
     */
    public PasswordAuthentication getAuth() {
        return auth;
    }

    public String getHostNtlm() {
        return hostNtlm;
    }

    public String getDomainNtlm() {
        return domainNtlm;
    }

    /**
     * The proxy for a java.net.Proxy with its log-on; null for none, a direct one, or one whose
     * address is not a host and port.
     */
    public static ProxyEx createFromJavaProxy(Proxy proxy, PasswordAuthentication auth, String hostNtlm, String domainNtlm) {
        if (null == proxy || proxy.type() == Proxy.Type.DIRECT || !(proxy.address() instanceof java.net.InetSocketAddress)) {
            return null;
        }
        java.net.InetSocketAddress address = (java.net.InetSocketAddress) proxy.address();
        Type type = (proxy.type() == Proxy.Type.HTTP) ? Type.HTTP : Type.SOCKS;
        return new ProxyEx(type, address.getHostString(), address.getPort(), auth, hostNtlm, domainNtlm);
    }

    @Override
    public ProxyEx clone() {
        return new ProxyEx(type, hostProxy, portProxy, auth, hostNtlm, domainNtlm);
    }

    @Override
    public String toString() {
        return type + " " + hostProxy + ':' + portProxy + (null != auth ? " user=" + auth.getUserName() : "");
    }
}
