/*
 * Opens outbound TCP sessions without blocking the caller. A public connect overload checks its
 * arguments, then hands a blocking connect to the executor and returns a future at once. The
 * worker thread binds and connects a channel and builds an NioSession whose filter chain gets the
 * connector's filters, then the session config's filters, then its thread model. A failure closes
 * the channel and completes the future with a reworded exception; success passes the session and
 * future to the shared processor.
 */
package com.zalrelix.comm.socket.nio;

import com.zalrelix.comm.common.Connector;
import com.zalrelix.comm.common.IConfigService;
import com.zalrelix.comm.common.IFutureConnect;
import com.zalrelix.comm.common.IHandler;
import com.zalrelix.comm.common.support.AbstractService;
import com.zalrelix.comm.common.support.BaseConfigService;
import com.zalrelix.comm.common.support.DefaultFuture;
import com.zalrelix.comm.util.NamedRunnable;
import com.zalrelix.comm.util.ThreadExecutor;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connects TCP sessions. Each connect runs in a thread of its own, which then reads the
 * session's socket until it closes.
 */
public class NioSocketConnector extends AbstractService implements Connector {
    private static final AtomicInteger instanceCounter = new AtomicInteger();

    /**
     * Distinct per instance in this JVM because getAndIncrement hands out each counter value once;
     * it names the worker and processor threads.
     */
    private final int id = instanceCounter.getAndIncrement();
    private final BaseConfigService defaultConfig = new BaseConfigService();
    private final AcceptorProcessor processor;
    private final Executor executor;

    public NioSocketConnector() {
        this(new ThreadExecutor());
    }

    public NioSocketConnector(Executor executor) {
        this.executor = executor;
        // The processor runs on the same executor that carries out the connects.
        this.processor = new AcceptorProcessor("Comm-SocketConnector-" + id, executor);
    }

    @Override
    public BaseConfigService getDefaultConfig() {
        return defaultConfig;
    }

    public IFutureConnect connect(SocketAddress remoteAddress, IHandler handler) {
        return connect(remoteAddress, null, handler, null, -1);
    }

    public IFutureConnect connect(SocketAddress remoteAddress, IHandler handler, IConfigService sessionConfig) {
        return connect(remoteAddress, null, handler, sessionConfig, -1);
    }

    public IFutureConnect connect(SocketAddress remoteAddress, SocketAddress localAddress, IHandler handler) {
        return connect(remoteAddress, localAddress, handler, null, -1);
    }

    public IFutureConnect connect(SocketAddress remoteAddress, SocketAddress localAddress, IHandler handler, IConfigService sessionConfig) {
        return connect(remoteAddress, localAddress, handler, sessionConfig, -1);
    }

    /**
     * Connects within timeoutMs milliseconds; a negative timeout stands for the default.
     */
    public IFutureConnect connect(SocketAddress remoteAddress, IHandler handler, int timeoutMs) {
        return connect(remoteAddress, null, handler, null, timeoutMs);
    }

    /**
     * Argument errors throw here in the caller's thread, before any work is queued; connect and
     * setup errors reach the caller only through the returned future.
     */
    private IFutureConnect connect(final SocketAddress remoteAddress, final SocketAddress localAddress, final IHandler handler,
            IConfigService sessionConfig, final int timeoutMs) {
        if (null == remoteAddress) {
            throw new NullPointerException("remoteAddress");
        }
        if (null == handler) {
            throw new NullPointerException("handler");
        }
        if (!(remoteAddress instanceof InetSocketAddress)) {
            throw new IllegalArgumentException("Unexpected remote address type: " + remoteAddress.getClass());
        }
        // A null session config falls back to the connector-wide defaultConfig, so changes to that
        // shared object affect every later connect made without its own config.
        final IConfigService config = null != sessionConfig ? sessionConfig : defaultConfig;
        final DefaultFuture future = new DefaultFuture(null);
        executor.execute(new NamedRunnable(new Runnable() {
            public void run() {
                SocketChannel ch = null;
                NioSession session;
                try {
                    ch = SocketChannel.open();
                    if (null != localAddress) {
                        // Binding must come before connect, since a connected socket can no longer
                        // pick its local address.
                        ch.socket().bind(localAddress);
                    }
                    ch.socket().connect(remoteAddress, TimeoutFormatter.format(timeoutMs));
                    session = new NioSession(NioSocketConnector.this, processor, getListenerSupport(), config, ch, handler,
                        remoteAddress, true);
                    // Order matters: connector-level filters go in first, then the per-session
                    // config's filters, then the thread model is applied to the chain they form.
                    getFilterChainBuilder().apply(session.getFilterChain());
                    config.getFilterChainBuilder().apply(session.getFilterChain());
                    config.getThreadModel().apply(session.getFilterChain());
                } catch (Throwable t) {
                    if (null != ch) {
                        try {
                            ch.close();
                        } catch (IOException e) {
                            // the connect failure is what counts
                        }
                    }
                    future.setException(describe(t, remoteAddress, timeoutMs));
                    // The early return also keeps session definitely assigned for the runSession
                    // call below.
                    return;
                }
                processor.runSession(session, future);
            }
        }, "Comm-SocketConnector-" + id));
        return future;
    }

    /**
     * Puts the remote address into the exception text and keeps the original as cause, except for
     * unresolved addresses, whose UnknownHostException carries only the address string. For
     * example, a ConnectException "Connection refused" becomes "Connection refused: " followed by
     * the remote address. Any other throwable is returned unchanged.
     */
    private static Throwable describe(Throwable t, SocketAddress remote, int timeoutMs) {
        if (t instanceof UnresolvedAddressException) {
            return new UnknownHostException(String.valueOf(remote));
        }
        if (t instanceof SocketTimeoutException) {
            SocketTimeoutException e = new SocketTimeoutException("Connect to " + remote + " timed out after "
                + TimeoutFormatter.format(timeoutMs) + " ms");
            e.initCause(t);
            return e;
        }
        if (t instanceof ConnectException) {
            ConnectException e = new ConnectException(t.getMessage() + ": " + remote);
            e.initCause(t);
            return e;
        }
        return t;
    }
}
