package com.zalrelix.comm.socket.nio;

/**
 * Configuration of a {@link NioSocketAcceptor}.
 */
public class SocketAcceptorConfig extends ConfigServerAcceptor {
}
