/*
 * Checks that a SessionCache made with its default constructor still returns the first of three
 * sessions that share a remote address but have different local ports, and that this session was
 * not closed. The sessions are dynamic proxies of ISession. Each proxy has fixed local and remote
 * addresses, compares by identity, and records its local port in the closed set when close is
 * called.
 */
package com.zalrelix.comm.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SessionCacheTest {

    /**
     * Holds the local ports of the proxies that received close. JUnit makes a new test instance
     * for each test method, so the set starts empty in every test.
     */
    private final Set<Integer> closed = new HashSet<Integer>();

    /** A session between 127.0.0.1:localPort and 127.0.0.1:80 that notes when it is closed. */
    private ISession session(final int localPort) {
        final SocketAddress local = new InetSocketAddress("127.0.0.1", localPort);
        final SocketAddress remote = new InetSocketAddress("127.0.0.1", 80);
        return (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[] {ISession.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getLocalAddress":
                        return local;
                    case "getRemoteAddress":
                        return remote;
                    case "close":
                        closed.add(localPort);
                        return null;
                    // The handler must return an Integer here. Returning null for the primitive
                    // hashCode result would make the proxy throw a NullPointerException, so
                    // identity values are used, which also keeps the three sessions distinct.
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "session " + localPort;
                    // Any other ISession method answers null, which only works for methods that
                    // return a reference type.
                    default:
                        return null;
                }
            });
    }

    @Test
    public void defaultCacheKeepsSessionsOfOtherAddresses() {
        SessionCache cache = new SessionCache();
        ISession first = session(5001);
        cache.addSession(first);
        cache.addSession(session(5002));
        cache.addSession(session(5003));

        assertSame(first, cache.getSession(new InetSocketAddress("127.0.0.1", 5001), new InetSocketAddress("127.0.0.1", 80)));
        // If the cache had evicted the first session by closing it, port 5001 would appear in the
        // closed set.
        assertFalse(closed.contains(5001));
    }
}
