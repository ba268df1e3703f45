/*
 * Checks every incoming session event against a set of blocked IP addresses and, on a match,
 * closes the session instead of passing the event on. The check runs on each event, not only at
 * creation, so an address added later cuts off sessions that are already open at their next event.
 * The concurrent set lets addresses change from any thread while events are being checked.
 */
package com.zalrelix.comm.filter;

import com.zalrelix.comm.common.FilterAdapter;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IdleStatus;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Closes sessions whose remote address is on its list; no event of such a session goes on.
 */
public class BlackListFilter extends FilterAdapter {
    /**
     * A copy-on-write set: reads take no lock and each change copies the set, which suits a list
     * that changes rarely; adding an address twice keeps one entry.
     */
    private final Set<InetAddress> addresses = new CopyOnWriteArraySet<InetAddress>();

    public void addAddress(InetAddress address) {
        if (null == address) {
            throw new NullPointerException("address");
        }
        addresses.add(address);
    }

    public void removeAddress(InetAddress address) {
        if (null == address) {
            throw new NullPointerException("address");
        }
        addresses.remove(address);
    }

    public boolean isBlocked(ISession session) {
        SocketAddress remote = session.getRemoteAddress();
        // Only the host address of an InetSocketAddress is compared, so any port matches; other
        // address kinds, a null remote address and an unresolved one are never blocked.
        return (remote instanceof InetSocketAddress) && addresses.contains(((InetSocketAddress) remote).getAddress());
    }

    private boolean block(ISession session) {
        if (isBlocked(session)) {
            // Close is requested on every event of a blocked session, so several events may each
            // call it.
            session.close();
            return true;
        }
        return false;
    }

    @Override
    public void sessionCreated(MessageSink nextFilter, ISession session) throws Exception {
        if (!block(session)) {
            nextFilter.sessionCreated(session);
        }
    }

    @Override
    public void sessionOpened(MessageSink nextFilter, ISession session) throws Exception {
        if (!block(session)) {
            nextFilter.sessionOpened(session);
        }
    }

    @Override
    public void sessionClosed(MessageSink nextFilter, ISession session) throws Exception {
        // Only checks without closing, since the session is already closing; the event is dropped
        // for blocked addresses, so later filters that saw the session's creation before its
        // address was added never see it close.
        if (!isBlocked(session)) {
            nextFilter.sessionClosed(session);
        }
    }

    @Override
    public void sessionIdle(MessageSink nextFilter, ISession session, IdleStatus status) throws Exception {
        if (!block(session)) {
            nextFilter.sessionIdle(session, status);
        }
    }

    @Override
    public void exceptionCaught(MessageSink nextFilter, ISession session, Throwable cause) throws Exception {
        if (!block(session)) {
            nextFilter.exceptionCaught(session, cause);
        }
    }

    @Override
    public void messageReceived(MessageSink nextFilter, ISession session, Object message) throws Exception {
        if (!block(session)) {
            nextFilter.messageReceived(session, message);
        }
    }

    @Override
    public void messageSent(MessageSink nextFilter, ISession session, Object message) throws Exception {
        if (!block(session)) {
            nextFilter.messageSent(session, message);
        }
    }
}
