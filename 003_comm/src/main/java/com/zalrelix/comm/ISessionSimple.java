package com.zalrelix.comm;

import com.zalrelix.comm.common.TrafficMask;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * A packet connection to one host: connects, writes packets and hands received packets to its
 * {@link IHandlerPacket}.
 */
public interface ISessionSimple {
    void connect() throws IOException;

    void connectNonBlock() throws UnknownHostException;

    boolean isConnected();

    void write(IPacketOut message) throws IOException;

    void writeBlock(IPacketOut message) throws IOException;

    /**
     * @return false if the packet was not written within timeout milliseconds
     */
    boolean writeBlock(IPacketOut message, long timeout) throws IOException;

    void close();

    void closeBlock();

    Object setAttribute(String key, Object value);

    Object removeAttribute(String key);

    Object getAttribute(String key);

    void setReadTimeOut(int timeoutMilliseconds);

    void setWriteTimeOut(int timeoutMilliseconds);

    void setTrafficMask(TrafficMask mask);

    TrafficMask getTrafficMask();
}
