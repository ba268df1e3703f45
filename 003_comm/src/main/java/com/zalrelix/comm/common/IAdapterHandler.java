/*
 * Implements IHandler with empty bodies for every event except exceptionCaught, so a subclass
 * overrides only the events it needs.
 */
package com.zalrelix.comm.common;

/**
 * Handler whose events do nothing unless overridden; exceptions are logged.
 */
public abstract class IAdapterHandler implements IHandler {
    public void sessionCreated(ISession session) throws Exception {
    }

    public void sessionOpened(ISession session) throws Exception {
    }

    public void sessionClosed(ISession session) throws Exception {
    }

    public void sessionIdle(ISession session, IdleStatus status) throws Exception {
    }

    /**
     * Exceptions are passed to the shared ExceptionLogger rather than dropped; an override
     * replaces this logging.
     */
    public void exceptionCaught(ISession session, Throwable cause) throws Exception {
        ExceptionLogger.getInstance().log(cause);
    }

    public void messageReceived(ISession session, Object message) throws Exception {
    }

    public void messageSent(ISession session, Object message) throws Exception {
    }
}
