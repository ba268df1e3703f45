package com.zalrelix.comm.common;

/**
 * Result of a close.
 */
public interface IFutureClose extends IFuture {
    boolean isClosed();

    void setClosed();
}
