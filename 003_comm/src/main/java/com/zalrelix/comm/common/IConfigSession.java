/*
 * Getters and setters for four socket options of a session: TCP no-delay, keep-alive and the
 * receive and send buffer sizes. clone is public here.
 */
package com.zalrelix.comm.common;

/**
 * Socket options of a session.
 */
public interface IConfigSession extends Cloneable {
    boolean isTcpNoDelay();

    void setTcpNoDelay(boolean tcpNoDelay);

    boolean isKeepAlive();

    void setKeepAlive(boolean keepAlive);

    int getReceiveBufferSize();

    void setReceiveBufferSize(int size);

    int getSendBufferSize();

    void setSendBufferSize(int size);

    Object clone() throws CloneNotSupportedException;
}
