package com.zalrelix.comm.common;

/**
 * Result of a connect: the session, or the exception that stopped it.
 */
public interface IFutureConnect extends IFuture {
    boolean isConnected();

    void setSession(ISession session);

    void setException(Throwable exception);
}
