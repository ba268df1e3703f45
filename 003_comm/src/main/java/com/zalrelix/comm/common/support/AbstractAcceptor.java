/*
 * Adds to AbstractService a two-argument bind that passes a null configuration, and a lookup of a
 * managed session by its local and remote addresses.
 */
package com.zalrelix.comm.common.support;

import com.zalrelix.comm.common.Acceptor;
import com.zalrelix.comm.common.IHandler;
import com.zalrelix.comm.common.ISession;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * Base of the acceptors: binding with the default configuration and finding a session by its
 * addresses.
 */
public abstract class AbstractAcceptor extends AbstractService implements Acceptor {

    public void bind(SocketAddress address, IHandler handler) throws IOException {
        bind(address, handler, null);
    }

    public ISession findSession(SocketAddress local, SocketAddress remote) {
        // Searches every active service address in turn and returns the first match. A null local
        // address matches any local address, but remote must not be null.
        for (SocketAddress service : getManagedServiceAddresses()) {
            for (ISession s : getManagedSessions(service)) {
                if ((null == local || local.equals(s.getLocalAddress())) && remote.equals(s.getRemoteAddress())) {
                    return s;
                }
            }
        }
        return null;
    }
}
