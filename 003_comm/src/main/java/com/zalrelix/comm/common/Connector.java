package com.zalrelix.comm.common;

import java.net.SocketAddress;

/**
 * {@link IService} that initiates outbound connections.
 */
public interface Connector extends IService {
	/**
     * Connect to the specified <code>remoteAddress</code>.
     * @param remoteAddress the address of the remote peer to connect
     * @return the connect future instance {@link IFutureConnect}
     */
    IFutureConnect connect(SocketAddress remoteAddress, IHandler handler);

    /**
     * Connect to the specified <code>remoteAddress</code>.
     * @param remoteAddress the address of the remote peer to connect
     * @return the connect future instance {@link IFutureConnect}
     */
    IFutureConnect connect(SocketAddress remoteAddress,
            IHandler handler, IConfigService sessionConfig);

    /**
     * Connect to the specified <code>remoteAddress</code>.
     * @param remoteAddress the address of the remote peer to connect
     * @param localAddress the local address to use
     * @return the connect future instance {@link IFutureConnect}
     */
    IFutureConnect connect(SocketAddress remoteAddress, SocketAddress localAddress,
            IHandler handler);

    /**
     * Connect to the specified <code>remoteAddress</code>.
     * @param remoteAddress the address of the remote peer to connect
     * @param localAddress the local address to use
     * @return the connect future instance {@link IFutureConnect}
     */
    IFutureConnect connect(SocketAddress remoteAddress, SocketAddress localAddress,
            IHandler handler, IConfigService sessionConfig);
}
