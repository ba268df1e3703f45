package com.zalrelix.comm.common;

/**
 * Result of a write.
 */
public interface IFutureWrite extends IFuture {
    boolean isWritten();

    void setWritten(boolean written);
}
