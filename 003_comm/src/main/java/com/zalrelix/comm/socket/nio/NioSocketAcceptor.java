package com.zalrelix.comm.socket.nio;

import com.zalrelix.comm.common.support.AbstractService;
import com.zalrelix.comm.socket.nio.acceptor.NioAcceptorImpl;
import com.zalrelix.comm.util.ThreadExecutor;

import java.util.concurrent.Executor;

/**
 * Service for socket transport (TCP/IP) backed by a {@link NioAcceptorImpl}.
 */
public class NioSocketAcceptor extends AbstractService {

  /**
   * Constructor for {@link NioSocketAcceptor}, using {@link ThreadExecutor}.
   */
  public NioSocketAcceptor() {
    // Uses ThreadExecutor when no executor is given.
    setAcceptorImpl(new NioAcceptorImpl(this, new ThreadExecutor()));
  }


  public NioSocketAcceptor(Executor executor) {
    setAcceptorImpl(new NioAcceptorImpl(this, executor));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SocketAcceptorConfig getDefaultConfig() {
    // The cast assumes the default config is a SocketAcceptorConfig.
    return (SocketAcceptorConfig) super.getDefaultConfig();
  }

  /**
   * The cast relies on acceptorImpl being a NioAcceptorImpl, as both constructors set it. Any
   * other type throws ClassCastException.
   */
  public void applyConfig(SocketAcceptorConfig config) {
    ((NioAcceptorImpl) super.acceptorImpl).applyConfig(config);
  }

}
