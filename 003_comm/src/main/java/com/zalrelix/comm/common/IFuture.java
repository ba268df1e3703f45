package com.zalrelix.comm.common;

/**
 * Result of an asynchronous I/O operation on a session.
 */
public interface IFuture {
    /**
     * @return the session of the operation; a failed connect throws its cause wrapped in a
     * {@link RuntimeIOException}.
     */
    ISession getSession();

    /**
     * Waits until the operation is done.
     */
    void join();

    /**
     * Waits at most timeoutMillis.
     * @return true if the operation is done.
     */
    boolean join(long timeoutMillis);

    boolean isReady();

    /**
     * The listener is called at once if the operation is already done.
     */
    void addListener(IoFutureListener listener);

    void removeListener(IoFutureListener listener);
}
