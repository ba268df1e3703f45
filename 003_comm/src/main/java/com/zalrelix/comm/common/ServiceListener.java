package com.zalrelix.comm.common;

import java.net.SocketAddress;

/**
 * Told when a service starts or stops on an address and when its sessions come and go.
 */
public interface ServiceListener {
    void serviceActivated(IService service, SocketAddress serviceAddress, IHandler handler, IConfigService config);

    void serviceDeactivated(IService service, SocketAddress serviceAddress, IHandler handler, IConfigService config);

    void sessionCreated(ISession session);

    void sessionDestroyed(ISession session);
}
