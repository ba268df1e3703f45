/*
 * Gives every IFilter method a default. The lifecycle and add/remove hooks do nothing, and each
 * event or request is passed unchanged to the matching method of nextFilter. A subclass that
 * overrides one method must call nextFilter itself, or the event stops at that filter.
 */
package com.zalrelix.comm.common;

/**
 * Filter that hands every event on unchanged; subclasses override what they need.
 */
public class FilterAdapter implements IFilter {
    /**
     * init, destroy and the four add/remove hooks are empty, so a filter with no setup can be
     * added or removed without overriding them.
     */
    public void init() throws Exception {
    }

    public void destroy() throws Exception {
    }

    public void onPreAdd(IChainFilter parent, String name, MessageSink nextFilter) throws Exception {
    }

    public void onPostAdd(IChainFilter parent, String name, MessageSink nextFilter) throws Exception {
    }

    public void onPreRemove(IChainFilter parent, String name, MessageSink nextFilter) throws Exception {
    }

    public void onPostRemove(IChainFilter parent, String name, MessageSink nextFilter) throws Exception {
    }

    /**
     * Incoming events are forwarded with the same session and arguments, towards the handler.
     */
    public void sessionCreated(MessageSink nextFilter, ISession session) throws Exception {
        nextFilter.sessionCreated(session);
    }

    public void sessionOpened(MessageSink nextFilter, ISession session) throws Exception {
        nextFilter.sessionOpened(session);
    }

    public void sessionClosed(MessageSink nextFilter, ISession session) throws Exception {
        nextFilter.sessionClosed(session);
    }

    public void sessionIdle(MessageSink nextFilter, ISession session, IdleStatus status) throws Exception {
        nextFilter.sessionIdle(session, status);
    }

    public void exceptionCaught(MessageSink nextFilter, ISession session, Throwable cause) throws Exception {
        nextFilter.exceptionCaught(session, cause);
    }

    public void messageReceived(MessageSink nextFilter, ISession session, Object message) throws Exception {
        nextFilter.messageReceived(session, message);
    }

    public void messageSent(MessageSink nextFilter, ISession session, Object message) throws Exception {
        nextFilter.messageSent(session, message);
    }

    /**
     * Outgoing write and close requests are forwarded towards the socket. A subclass that keeps a
     * write request instead of forwarding it must see to that request's future itself.
     */
    public void filterWrite(MessageSink nextFilter, ISession session, WriteRequest writeRequest) throws Exception {
        nextFilter.filterWrite(session, writeRequest);
    }

    public void filterClose(MessageSink nextFilter, ISession session) throws Exception {
        nextFilter.filterClose(session);
    }
}
