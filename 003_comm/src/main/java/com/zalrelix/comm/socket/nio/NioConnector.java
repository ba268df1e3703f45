/*
 * Opens a session to the host named in connection properties, either straight to it or by way of a
 * proxy. Host names are resolved first, so an unknown host throws before any socket is opened.
 * With a proxy, the TCP connection goes to the proxy, and a ProxyNegotiationHandler wraps the
 * caller's handler together with a second future, which is the one returned. A listener on the TCP
 * future then stores the negotiator as a session attribute, or passes a connect failure on to the
 * returned future.
 */
package com.zalrelix.comm.socket.nio;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.common.IFuture;
import com.zalrelix.comm.common.IFutureConnect;
import com.zalrelix.comm.common.IHandler;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IoFutureListener;
import com.zalrelix.comm.common.RuntimeIOException;
import com.zalrelix.comm.common.support.DefaultFuture;
import com.zalrelix.comm.common.support.SessionAttributeKeys;
import com.zalrelix.comm.handler.negotiate.ProxyNegotiationHandler;
import com.zalrelix.comm.handler.negotiate.socks.HttpProxyHandler;
import com.zalrelix.comm.handler.negotiate.socks.ProxyNegotiate;
import com.zalrelix.comm.handler.negotiate.socks.SocketProxyHandler;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Connects to the host of connection properties, directly or through their proxy. Through a
 * proxy, the TCP session goes to the proxy and the handler is told of it only once the proxy
 * negotiation is done; the returned future completes then.
 */
public class NioConnector {
    private final NioSocketConnector connector;

    public NioConnector(NioSocketConnector connector) {
        if (null == connector) {
            throw new NullPointerException("connector");
        }
        this.connector = connector;
    }

    public IFutureConnect connect(IPropertiesConnection properties, IHandler handler) throws UnknownHostException {
        ProxyEx proxy = properties.getProxy();
        // The same timeout applies whether the connection goes to the host or to the proxy.
        int timeout = properties.getTimeOutMs();
        if (null == proxy) {
            return connector.connect(resolve(properties.getHostName(), properties.getPort()), handler, timeout);
        }
        // Only the proxy's own address is resolved here; the target host stays in the properties
        // given to the negotiator.
        InetSocketAddress proxyAddress = resolve(proxy.getHostProxy(), proxy.getPortProxy());
        // An HTTP proxy gets HttpProxyHandler, and every other proxy gets SocketProxyHandler.
        final ProxyNegotiate negotiator = proxy.isHttp() ? new HttpProxyHandler(properties) : new SocketProxyHandler(properties);
        // Created with no session: this is the future the caller waits on, while the TCP future
        // stays internal.
        final DefaultFuture userFuture = new DefaultFuture(null);
        ProxyNegotiationHandler proxyHandler = new ProxyNegotiationHandler(handler, userFuture, negotiator, connector);
        IFutureConnect tcpFuture = connector.connect(proxyAddress, proxyHandler, timeout);
        tcpFuture.addListener(new IoFutureListener() {
            public void operationComplete(IFuture future) {
                try {
                    ISession s = future.getSession();
                    // The attribute is set only while the returned future is not yet ready.
                    if (!userFuture.isReady()) {
                        s.setAttribute(SessionAttributeKeys.NEGOTIATOR, negotiator);
                    }
                } catch (RuntimeIOException e) {
                    // A RuntimeIOException from getSession fails the returned future with its
                    // cause, or with the exception itself if it has no cause.
                    userFuture.setException(null != e.getCause() ? e.getCause() : e);
                }
            }
        });
        return userFuture;
    }

    private static InetSocketAddress resolve(String host, int port) throws UnknownHostException {
        // InetSocketAddress tries to resolve the name when it is built, and an unresolved result
        // becomes UnknownHostException naming the host.
        InetSocketAddress a = new InetSocketAddress(host, port);
        if (a.isUnresolved()) {
            throw new UnknownHostException(host);
        }
        return a;
    }
}
