/*
 * Callback contract for session events: creation, opening, closing, idleness, caught exceptions,
 * received messages and sent messages. Every method may throw Exception, so an implementation need
 * not catch its own failures.
 */
package com.zalrelix.comm.common;

/**
 * Receives the I/O events of the sessions it is attached to.
 */
public interface IHandler {
    void sessionCreated(ISession session) throws Exception;

    void sessionOpened(ISession session) throws Exception;

    void sessionClosed(ISession session) throws Exception;

    void sessionIdle(ISession session, IdleStatus status) throws Exception;

    void exceptionCaught(ISession session, Throwable cause) throws Exception;

    void messageReceived(ISession session, Object message) throws Exception;

    void messageSent(ISession session, Object message) throws Exception;
}
