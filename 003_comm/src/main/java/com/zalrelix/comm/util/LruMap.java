package com.zalrelix.comm.util;

import com.zalrelix.comm.common.ISession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map in least-recently-used order. A put never lets it grow beyond its capacity; purge through
 * the view trims it to the max size. Each session dropped this way goes to the eviction listener.
 */
public class LruMap {
    private final LinkedHashMap<Object, Object> map;
    private int capacity;
    private int maxSize;
    private EvictionListener evictionListener;
    private final LruMapView view = new LruMapView();

    public LruMap(int capacity, int maxSize) {
        this.map = new LinkedHashMap<Object, Object>(Math.max(capacity, 1), 0.75f, true);
        this.capacity = capacity;
        this.maxSize = maxSize;
    }

    public synchronized void setEvictionListener(EvictionListener listener) {
        this.evictionListener = listener;
    }

    public LruMapView getView() {
        return view;
    }

    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public Object put(Object key, Object value) {
        List<Object> evicted;
        Object old;
        synchronized (this) {
            old = map.put(key, value);
            evicted = trim(capacity);
        }
        notifyEvicted(evicted);
        return old;
    }

    public synchronized Object remove(Object key) {
        return map.remove(key);
    }

    public synchronized int getSize() {
        return map.size();
    }

    public synchronized int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        List<Object> evicted;
        synchronized (this) {
            this.capacity = capacity;
            evicted = trim(capacity);
        }
        notifyEvicted(evicted);
    }

    public synchronized void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    // removes eldest entries until at most limit remain; returns their values
    private List<Object> trim(int limit) {
        List<Object> evicted = new ArrayList<Object>();
        Iterator<Map.Entry<Object, Object>> i = map.entrySet().iterator();
        while (map.size() > Math.max(limit, 0) && i.hasNext()) {
            evicted.add(i.next().getValue());
            i.remove();
        }
        return evicted;
    }

    private void notifyEvicted(List<Object> evicted) {
        EvictionListener l;
        synchronized (this) {
            l = evictionListener;
        }
        if (null == l) {
            return;
        }
        for (Object o : evicted) {
            if (o instanceof ISession) {
                l.evict((ISession) o);
            }
        }
    }

    /**
     * Operations on the whole map.
     */
    public class LruMapView {
        /**
         * Drops the least recently used entries beyond the max size.
         */
        public void purge() {
            List<Object> evicted;
            synchronized (LruMap.this) {
                evicted = trim(maxSize);
            }
            notifyEvicted(evicted);
        }

        /**
         * Drops every entry; the listener is told of each.
         */
        public void clear() {
            List<Object> evicted;
            synchronized (LruMap.this) {
                evicted = new ArrayList<Object>(map.values());
                map.clear();
            }
            notifyEvicted(evicted);
        }
    }
}
