package com.zalrelix.comm.common;

import java.util.List;

/**
 * The filters of one session, in order from the socket (first) to the handler (last).
 */
public interface IChainFilter {
    ISession getSession();

    IFilter get(String name);

    boolean contains(String name);

    boolean contains(IFilter filter);

    boolean contains(Class<?> filterType);

    List<String> getNames();

    void addFirst(String name, IFilter filter);

    void addLast(String name, IFilter filter);

    /**
     * Adds the filter first unless a filter of that name is already there.
     */
    void addFirstIfNotExist(String name, IFilter filter);

    /**
     * @throws IllegalArgumentException if no filter has that name
     */
    IFilter remove(String name);

    /**
     * @return the removed filter, or null if none had that name
     */
    IFilter removeIfExist(String name);

    void clear() throws Exception;

    void fireSessionCreated(ISession session);

    void fireSessionOpened(ISession session);

    void fireSessionClosed(ISession session);

    void fireSessionIdle(ISession session, IdleStatus status);

    void fireExceptionCaught(ISession session, Throwable cause);

    void fireMessageReceived(ISession session, Object message);

    void fireMessageSent(ISession session, IFilter.WriteRequest request);

    void fireFilterWrite(ISession session, IFilter.WriteRequest request);

    void fireFilterClose(ISession session);
}
