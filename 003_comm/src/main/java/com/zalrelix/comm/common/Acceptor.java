package com.zalrelix.comm.common;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * {@link IService} that binds to local addresses and accepts incoming connections.
 * Sessions accepted on a bound address can be looked up by their local and remote address.
 */
public interface Acceptor extends IService {

    void bind(SocketAddress address, IHandler handler) throws IOException;
        
    /**
     * Like the two-argument bind, but with a configuration given for this address.
     */
    void bind(SocketAddress address, IHandler handler, IConfigService config) throws IOException;
        
    void unbind(SocketAddress address);
    
    void unbindAll();
    
    /**
     * Lookup is by the pair of local and remote address of an accepted session.
     */
    ISession findSession(SocketAddress local, SocketAddress remote);
}
