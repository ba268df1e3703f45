/*
 * Holds the settings a service hands to its sessions: socket options in SessionConfig, the builder
 * that sets up each session's filters, and the thread model. The setters turn null into an empty
 * FilterChain or ThreadModel.NO_OP, so these getters never return null. The chain and the builder
 * start as one object, and both getFilterChain and clone test that identity to tell whether the
 * builder was replaced. SessionConfig reads the platform's socket buffer sizes once, when the
 * class is first used.
 */
package com.zalrelix.comm.common.support;

import com.zalrelix.comm.common.FilterChain;
import com.zalrelix.comm.common.FilterChainBuilder;
import com.zalrelix.comm.common.IConfigService;
import com.zalrelix.comm.common.IConfigSession;
import com.zalrelix.comm.common.ThreadModel;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * Configuration of a service: socket options for its sessions, the filters each new session
 * gets, and the thread model.
 */
public class BaseConfigService implements IConfigService {
    private SessionConfig sessionConfig = new SessionConfig();
    private FilterChain filterChain = new FilterChain();
    /**
     * Starts as the very same object as filterChain, so filters added through the builder land in
     * the chain that getFilterChain returns until setFilterChainBuilder swaps it.
     */
    private FilterChainBuilder filterChainBuilder = filterChain;
    private ThreadModel threadModel = ThreadModel.NO_OP;

    public IConfigSession getSessionConfig() {
        return sessionConfig;
    }

    public FilterChainBuilder getFilterChainBuilder() {
        return filterChainBuilder;
    }

    public void setFilterChainBuilder(FilterChainBuilder filterChainBuilder) {
        if (null == filterChainBuilder) {
            // A null argument installs a fresh empty FilterChain rather than the chain created
            // with this object; getFilterChain then returns that fresh chain.
            filterChainBuilder = new FilterChain();
        }
        this.filterChainBuilder = filterChainBuilder;
    }

    /**
     * @return the filter chain, or a new empty one if the builder was replaced by another kind
     */
    public FilterChain getFilterChain() {
        if (filterChainBuilder instanceof FilterChain) {
            return (FilterChain) filterChainBuilder;
        }
        // Reached only when the builder is not a FilterChain; returns the chain made with this
        // object, with whatever was added through the builder before it was replaced.
        return filterChain;
    }

    public ThreadModel getThreadModel() {
        return threadModel;
    }

    public void setThreadModel(ThreadModel threadModel) {
        if (null == threadModel) {
            threadModel = ThreadModel.NO_OP;
        }
        this.threadModel = threadModel;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies references only; the lines below give the copy its own session
        // options and filter chain.
        BaseConfigService c = (BaseConfigService) super.clone();
        c.sessionConfig = (SessionConfig) sessionConfig.clone();
        c.filterChain = filterChain.clone();
        // If the builder was this object's own chain, the copy points at its own cloned chain; a
        // builder set from outside is shared by both objects.
        c.filterChainBuilder = (filterChainBuilder == filterChain) ? c.filterChain : filterChainBuilder;
        return c;
    }

    /**
     * Socket options; the buffer sizes start at the platform's defaults.
     */
    public static class SessionConfig implements IConfigSession {
        private static final int DEFAULT_RECEIVE_BUFFER_SIZE;
        private static final int DEFAULT_SEND_BUFFER_SIZE;

        static {
            int rcv = 65536;
            int snd = 65536;
            // An unconnected socket is opened only to read the platform's default buffer sizes and
            // is closed in finally; if reading fails, the 65536 fallbacks stay.
            Socket s = new Socket();
            try {
                rcv = s.getReceiveBufferSize();
                snd = s.getSendBufferSize();
            } catch (SocketException e) {
                // keep the sizes above
            } finally {
                try {
                    s.close();
                } catch (IOException e) {
                    // never connected
                }
            }
            DEFAULT_RECEIVE_BUFFER_SIZE = rcv;
            DEFAULT_SEND_BUFFER_SIZE = snd;
        }

        private boolean tcpNoDelay = false;
        private boolean keepAlive = false;
        private int receiveBufferSize = DEFAULT_RECEIVE_BUFFER_SIZE;
        /**
         * The setters store any int without checks, including zero or negative values.
         */
        private int sendBufferSize = DEFAULT_SEND_BUFFER_SIZE;

        public boolean isTcpNoDelay() {
            return tcpNoDelay;
        }

        public void setTcpNoDelay(boolean tcpNoDelay) {
            this.tcpNoDelay = tcpNoDelay;
        }

        public boolean isKeepAlive() {
            return keepAlive;
        }

        public void setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
        }

        public int getReceiveBufferSize() {
            return receiveBufferSize;
        }

        public void setReceiveBufferSize(int size) {
            this.receiveBufferSize = size;
        }

        public int getSendBufferSize() {
            return sendBufferSize;
        }

        public void setSendBufferSize(int size) {
            this.sendBufferSize = size;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Every field is a primitive, so the field copy made by Object.clone is already
            // independent of this instance.
            return super.clone();
        }
    }
}
