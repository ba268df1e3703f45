/*
 * Lets one IFilter instance be placed in several chains by counting adds and removes. onPreAdd
 * initializes the delegate just before the first add, and onPostRemove destroys it just after the
 * last remove. Every other callback is forwarded unchanged. The two counting methods are
 * synchronized on the wrapper, so concurrent chain changes update refCount consistently. The
 * wrapper's own init and destroy do nothing, so the delegate's lifecycle follows the count alone.
 */
package com.zalrelix.comm.filter;

import com.zalrelix.comm.common.IChainFilter;
import com.zalrelix.comm.common.IFilter;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IdleStatus;

/**
 * Wraps a filter and allows it to be shared by intercepting {@link IFilter#init} and
 * {@link IFilter#destroy}. The reference count increases each time the filter is added to a
 * chain. The wrapped filter is initiated only on the first add and destroyed when the count
 * drops back to zero.
 */
public class ReferenceCountingFilter implements IFilter
{
    /**
     * Receives every forwarded callback; its init and destroy are called only on the 0-to-1 and
     * 1-to-0 transitions of refCount.
     */
    private final IFilter delegate;
    // number of chains currently holding this filter
    private int refCount = 0;

    public ReferenceCountingFilter(IFilter filter)
    {
        delegate = filter;
    }

    /**
     * Empty so the delegate is initialized only through onPreAdd, once per transition of the count
     * from zero.
     */
    @Override
    public void init() throws Exception
    {
    }

    @Override
    public void destroy() throws Exception
    {
    }

    @Override
    public synchronized void onPreAdd(IChainFilter parent, String name, MessageSink nextFilter) throws Exception
    {
        // Only the transition from 0 to 1 initializes. For example, three adds call delegate.init
        // once and leave refCount at 3. If init throws, the count is not incremented and onPreAdd
        // is not forwarded.
        if (0 == refCount)
        {
            delegate.init();
        }
        refCount++;
        delegate.onPreAdd(parent, name, nextFilter);
    }

    @Override
    public synchronized void onPostRemove(IChainFilter parent, String name, MessageSink nextFilter) throws Exception
    {
        // The delegate's removal callback runs before the decrement, so it always precedes any
        // destroy; if it throws, refCount stays unchanged.
        delegate.onPostRemove(parent, name, nextFilter);

        refCount--;

        // Removing from the last of three chains takes the count from 1 to 0, which destroys the
        // delegate.
        if (0 == refCount)
        {
            delegate.destroy();
        }
    }

    /**
     * This and the remaining callbacks are plain pass-throughs and are not synchronized.
     */
    @Override
    public void exceptionCaught(MessageSink nextFilter, ISession session, Throwable cause) throws Exception
    {
        delegate.exceptionCaught(nextFilter, session, cause);
    }

    @Override
    public void filterClose(MessageSink nextFilter, ISession session) throws Exception
    {
        delegate.filterClose(nextFilter, session);
    }

    @Override
    public void filterWrite(MessageSink nextFilter, ISession session, WriteRequest writeRequest) throws Exception
    {
        delegate.filterWrite(nextFilter, session, writeRequest);
    }

    @Override
    public void messageReceived(MessageSink nextFilter, ISession session, Object message) throws Exception
    {
        delegate.messageReceived(nextFilter, session, message);
    }

    @Override
    public void messageSent(MessageSink nextFilter, ISession session, Object message) throws Exception
    {
        delegate.messageSent(nextFilter, session, message);
    }

    @Override
    public void onPostAdd(IChainFilter parent, String name, MessageSink nextFilter) throws Exception
    {
        delegate.onPostAdd(parent, name, nextFilter);
    }

    @Override
    public void onPreRemove(IChainFilter parent, String name, MessageSink nextFilter) throws Exception
    {
        delegate.onPreRemove(parent, name, nextFilter);
    }

    @Override
    public void sessionClosed(MessageSink nextFilter, ISession session) throws Exception
    {
        delegate.sessionClosed(nextFilter, session);
    }

    @Override
    public void sessionCreated(MessageSink nextFilter, ISession session) throws Exception
    {
        delegate.sessionCreated(nextFilter, session);
    }

    @Override
    public void sessionIdle(MessageSink nextFilter, ISession session, IdleStatus status) throws Exception
    {
        delegate.sessionIdle(nextFilter, session, status);
    }

    @Override
    public void sessionOpened(MessageSink nextFilter, ISession session) throws Exception
    {
        delegate.sessionOpened(nextFilter, session);
    }
}
