package com.zalrelix.comm.common;

import java.net.SocketAddress;

/**
 * Keeps sessions by their local and remote address.
 */
public interface SessionStore {
    void addSession(ISession session);

    ISession getSession(SocketAddress local, SocketAddress remote);

    void removeSession(ISession session);

    void clear();
}
