package com.zalrelix.comm.common;

/**
 * Told when the future it listens to completes.
 */
public interface IoFutureListener {
    void operationComplete(IFuture future);
}
