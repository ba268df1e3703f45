/*
 * Acceptor on top of ServerAcceptor that remembers the service owning it and starts from its own
 * default config, in which sessions have TCP no-delay on. applyConfig later hands a caller's
 * config to the same setDefaultConfig call the constructor uses.
 */
package com.zalrelix.comm.socket.nio.acceptor;

import com.zalrelix.comm.common.IService;
import com.zalrelix.comm.socket.nio.ServerAcceptor;
import com.zalrelix.comm.socket.nio.SocketAcceptorConfig;

import java.util.concurrent.Executor;

/**
 * The acceptor that does the work of a {@link com.zalrelix.comm.socket.nio.NioSocketAcceptor}.
 */
public class NioAcceptorImpl extends ServerAcceptor {
    private final IService owner;

    public NioAcceptorImpl(IService owner, Executor executor) {
        super(1, executor);
        this.owner = owner;
        SocketAcceptorConfig config = new SocketAcceptorConfig();
        // No-delay sends small writes at once instead of holding them back to be joined with later
        // data.
        config.getSessionConfig().setTcpNoDelay(true);
        setDefaultConfig(config);
    }

    public IService getOwner() {
        return owner;
    }

    public void applyConfig(SocketAcceptorConfig config) {
        setDefaultConfig(config);
    }
}
