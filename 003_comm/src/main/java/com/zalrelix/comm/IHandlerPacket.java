/*
 * Callbacks a packet session's handler implements to react to the session being created, opened
 * and closed, to each received packet, and to caught exceptions.
 */
package com.zalrelix.comm;

/**
 * Receives the events of a packet session.
 */
public interface IHandlerPacket {
    void createSession(ISessionSimple session) throws Exception;

    void openSession(ISessionSimple session) throws Exception;

    void closeSession(ISessionSimple session) throws Exception;

    void receivePacket(ISessionSimple session, IPacketIn packet) throws Exception;

    void caughtException(ISessionSimple session, Throwable ex) throws Exception;
}
