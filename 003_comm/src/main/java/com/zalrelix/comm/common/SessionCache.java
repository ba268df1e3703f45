package com.zalrelix.comm.common;

import com.zalrelix.comm.util.EvictionListener;
import com.zalrelix.comm.util.LruMap;
import com.zalrelix.comm.util.LruMap.LruMapView;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Cache of sessions keyed by their local and remote address.
 * Sessions evicted from the cache are closed.
 */
public class SessionCache implements SessionStore {
    
    private LruMap sessionMap;
    private LruMapView sessionMapView;
    
    /**
     * Create a new instance with a default capacity of 60.
     */
    public SessionCache() {
        // The default initial capacity is 60.
        this(60);
    }

    /**
     * Create a new instance.
     * @param initialCapacity for session cache
     */
    public SessionCache(int initialCapacity) {
        // maxSize is initialCapacity as well; use setMaxSize to change it.
        this(initialCapacity, initialCapacity);
    }
    
    /**
     * Create a new instance.
     * @param initialCapacity for session cache
     * @param maxSize for session cache
     */
    public SessionCache(int initialCapacity, int maxSize) {

        // The view is taken from the same map, so purge and clear through it act on this cache's
        // entries.
        this.sessionMap = new LruMap(initialCapacity, maxSize);
        this.sessionMapView = this.sessionMap.getView();
        
        /* close sessions on eviction. */
        this.sessionMap.setEvictionListener(new SessionEvictor());

    }

    /**
     * Add a new session to this cache.
     * @param session to add
     */
    public void addSession(ISession session) {
        // The purge runs before the check. An existing entry for the same address pair is kept and
        // not replaced by the new session.
        this.sessionMapView.purge();
        Object key = keyOf(session);
        if (!this.sessionMap.containsKey(key)) {
            this.sessionMap.put(key, session);
        }
    }
    
    /**
     * @param local SocketAddress
     * @param remote SocketAddress
     * @return session with {local,remote} SocketAddress combination key, 
     * or null if session with key doesn't exist.
     */
    public ISession getSession(SocketAddress local, SocketAddress remote) {
        // Builds the same [remote, local] list as keyOf. List equality compares elements, so a
        // fresh list finds the stored entry.
        return (ISession) this.sessionMap.get(addressKey(local, remote));
    }
    
    /**
     * @param session to remove 
     */
    public void removeSession(ISession session) {
        // Removal is by address pair, so any cached session with the same local and remote address
        // is removed, not only this instance.
        this.sessionMap.remove(keyOf(session));
    }
    
    /**
     * Remove all Sessions from the cache.
     */
    public void clear() {
        this.sessionMapView.clear();
    }

    /**
     * @return current size of this session cache
     */
    public int getSize() {
        return this.sessionMap.getSize();
    }

    /**
     * @return capacity of session cache
     */
    public int getCapacity() {
        return this.sessionMap.getCapacity();
    }

    /**
     * Set capacity
     * @param maxSize capacity of this cache
     */
    public void setCapacity(int maxSize) {
        this.sessionMap.setCapacity(maxSize);
    }

    /**
     * Set max size
     * @param maxSize of this cache
     */
    public void setMaxSize(int maxSize) {
        this.sessionMap.setMaxSize(maxSize);
    }
    
    /**
     * @param session to key
     * @return key for session [local,remote]
     */
    private Object keyOf(ISession session) {
        return addressKey(session.getLocalAddress(), session.getRemoteAddress());
    }
    
    /**
     * @param local to key
     * @param remote to key
     * @return key for [local,remote] from session cache
     */
    private Object addressKey(SocketAddress local, SocketAddress remote) {
        // Keys are ordered remote first, then local. keyOf and getSession both go through here,
        // which keeps the order consistent. Null addresses are allowed.
        List tuple = new ArrayList(2);
        tuple.add(remote); /* remote first, then local */
        tuple.add(local);
        return tuple;
    }

    /**
     * Evict {@link ISession}.
     */
    private class SessionEvictor implements EvictionListener {
        @Override
        public void evict(ISession object) {
            // Every evicted session is closed, so the cache holding it counts as owning the
            // connection.
            object.close();
        }
    }

}
