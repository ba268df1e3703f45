/*
 * Base for services that holds a ListenerSupport and a FilterChainBuilder. ListenerSupport maps
 * each active service address to its set of sessions and tells the registered ServiceListeners
 * about activation, deactivation, session creation and session destruction. Creating a session
 * activates its address first if needed, so listeners see serviceActivated before sessionCreated.
 * getDefaultConfig hands on to acceptorImpl and fails when none is set.
 */
package com.zalrelix.comm.common.support;

import com.zalrelix.comm.common.ExceptionLogger;
import com.zalrelix.comm.common.FilterChain;
import com.zalrelix.comm.common.FilterChainBuilder;
import com.zalrelix.comm.common.IConfigService;
import com.zalrelix.comm.common.IHandler;
import com.zalrelix.comm.common.IService;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.ServiceListener;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the services: keeps the listeners, the sessions of each service address and the
 * service's own filters, which every new session gets first.
 */
public abstract class AbstractService implements IService {
    private final ListenerSupport listenerSupport = new ListenerSupport();
    /**
     * Starts as an empty FilterChain. setFilterChainBuilder turns null into a new empty chain, so
     * this field is never null.
     */
    private FilterChainBuilder filterChainBuilder = new FilterChain();

    /**
     * The acceptor that does the work of this service, if it hands the work on.
     */
    protected AbstractAcceptor acceptorImpl;

    protected void setAcceptorImpl(AbstractAcceptor impl) {
        this.acceptorImpl = impl;
    }

    public ListenerSupport getListenerSupport() {
        return listenerSupport;
    }

    public IConfigService getDefaultConfig() {
        // With no acceptorImpl there is nothing to ask, so the call throws instead of returning
        // null.
        if (null == acceptorImpl) {
            throw new IllegalStateException("No default configuration");
        }
        return acceptorImpl.getDefaultConfig();
    }

    public void addListener(ServiceListener listener) {
        listenerSupport.add(listener);
    }

    public void removeListener(ServiceListener listener) {
        listenerSupport.remove(listener);
    }

    public Set<SocketAddress> getManagedServiceAddresses() {
        return listenerSupport.getManagedServiceAddresses();
    }

    public boolean isManaged(SocketAddress serviceAddress) {
        return listenerSupport.isManaged(serviceAddress);
    }

    public Set<ISession> getManagedSessions(SocketAddress serviceAddress) {
        return listenerSupport.getManagedSessions(serviceAddress);
    }

    public FilterChainBuilder getFilterChainBuilder() {
        return filterChainBuilder;
    }

    public void setFilterChainBuilder(FilterChainBuilder builder) {
        if (null == builder) {
            builder = new FilterChain();
        }
        filterChainBuilder = builder;
    }

    public FilterChain getFilterChain() {
        // Only a FilterChain can be returned here; a custom builder set through
        // setFilterChainBuilder makes this throw IllegalStateException.
        if (filterChainBuilder instanceof FilterChain) {
            return (FilterChain) filterChainBuilder;
        }
        throw new IllegalStateException("The filter chain builder is not a FilterChain");
    }

    /**
     * Tracks the active service addresses and their sessions, and tells the listeners.
     */
    public static class ListenerSupport {
        /**
         * Copy-on-write, so the fire methods iterate a snapshot that concurrent add or remove
         * calls cannot disturb.
         */
        private final List<ServiceListener> listeners = new CopyOnWriteArrayList<ServiceListener>();
        /**
         * A key is present exactly while its address is active. Each value is a plain HashSet,
         * guarded by synchronizing on the set itself.
         */
        private final Map<SocketAddress, Set<ISession>> managed = new ConcurrentHashMap<SocketAddress, Set<ISession>>();

        public void add(ServiceListener l) {
            listeners.add(l);
        }

        public void remove(ServiceListener l) {
            listeners.remove(l);
        }

        public Set<SocketAddress> getManagedServiceAddresses() {
            // Returns a copy, so later activations do not show up in it.
            return Collections.unmodifiableSet(new HashSet<SocketAddress>(managed.keySet()));
        }

        public boolean isManaged(SocketAddress address) {
            // The null check matters because ConcurrentHashMap rejects null keys.
            return null != address && managed.containsKey(address);
        }

        public Set<ISession> getManagedSessions(SocketAddress address) {
            Set<ISession> s = null == address ? null : managed.get(address);
            if (null == s) {
                return Collections.emptySet();
            }
            // The set is copied under its lock, so callers get a stable snapshot.
            synchronized (s) {
                return Collections.unmodifiableSet(new HashSet<ISession>(s));
            }
        }

        public void fireServiceActivated(IService service, SocketAddress address, IHandler handler, IConfigService config) {
            // putIfAbsent makes activation happen once. A second call for an active address
            // returns without telling listeners.
            if (null != managed.putIfAbsent(address, new HashSet<ISession>())) {
                return;
            }
            for (ServiceListener l : listeners) {
                try {
                    l.serviceActivated(service, address, handler, config);
                } catch (Throwable t) {
                    ExceptionLogger.getInstance().log(t);
                }
            }
        }

        public void fireServiceDeactivated(IService service, SocketAddress address, IHandler handler, IConfigService config) {
            // remove drops the address together with its session set; an address that is not
            // active returns at once, so listeners are never told twice.
            if (null == managed.remove(address)) {
                return;
            }
            for (ServiceListener l : listeners) {
                try {
                    l.serviceDeactivated(service, address, handler, config);
                } catch (Throwable t) {
                    ExceptionLogger.getInstance().log(t);
                }
            }
        }

        /**
         * A connector's address is activated with its first session and deactivated with its
         * last.
         */
        public void fireSessionCreated(ISession session) {
            SocketAddress address = session.getServiceAddress();
            Set<ISession> s;
            // The loop retries when a deactivation removed the set between get and lock. Example:
            // thread A gets set s, thread B deactivates and removes s, then A locks s, sees the
            // map no longer holds s, loops and activates a fresh set.
            while (true) {
                s = managed.get(address);
                if (null == s) {
                    fireServiceActivated(session.getService(), address, session.getHandler(), session.getServiceConfig());
                    s = managed.get(address);
                }
                // If the address was deactivated again right after activating, the session is not
                // recorded and no listener hears of it.
                if (null == s) {
                    return;
                }
                synchronized (s) {
                    if (managed.get(address) == s) {
                        // HashSet ignores a duplicate session, but the listeners below are still
                        // told again.
                        s.add(session);
                        break;
                    }
                }
            }
            for (ServiceListener l : listeners) {
                try {
                    l.sessionCreated(session);
                } catch (Throwable t) {
                    ExceptionLogger.getInstance().log(t);
                }
            }
        }

        public void fireSessionDestroyed(ISession session, boolean connectorSide) {
            SocketAddress address = session.getServiceAddress();
            // For an address that is not active, nothing is removed and no listener is told.
            Set<ISession> s = managed.get(address);
            if (null == s) {
                return;
            }
            boolean last;
            synchronized (s) {
                s.remove(session);
                last = s.isEmpty();
            }
            for (ServiceListener l : listeners) {
                try {
                    l.sessionDestroyed(session);
                } catch (Throwable t) {
                    ExceptionLogger.getInstance().log(t);
                }
            }
            // Only the connector side deactivates on the last session; for other callers the
            // address stays active with an empty set. The recheck under the lock covers a session
            // that joined while listeners ran, and deactivation listeners run while that lock is
            // held.
            if (connectorSide && last) {
                synchronized (s) {
                    if (s.isEmpty() && managed.get(address) == s) {
                        fireServiceDeactivated(session.getService(), address, session.getHandler(), session.getServiceConfig());
                    }
                }
            }
        }
    }
}
