package com.zalrelix.comm.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Named filters of a service or a configuration, in order; each new session gets them, in that
 * order, at the end of its own chain.
 */
public class FilterChain implements FilterChainBuilder, Cloneable {
    private List<Object[]> entries = new ArrayList<Object[]>();

    /**
     * Adds the filter last; a filter of the same name is replaced in place.
     */
    public synchronized void addFilter(String name, IFilter filter) {
        if (null == name) {
            throw new NullPointerException("name");
        }
        if (null == filter) {
            throw new NullPointerException("filter");
        }
        for (Object[] e : entries) {
            if (e[0].equals(name)) {
                e[1] = filter;
                return;
            }
        }
        entries.add(new Object[] { name, filter });
    }

    public synchronized IFilter get(String name) {
        for (Object[] e : entries) {
            if (e[0].equals(name)) {
                return (IFilter) e[1];
            }
        }
        return null;
    }

    public synchronized boolean contains(String name) {
        return null != get(name);
    }

    public void buildFilterChain(IChainFilter chain) throws Exception {
        List<Object[]> copy;
        synchronized (this) {
            copy = new ArrayList<Object[]>(entries);
        }
        for (Object[] e : copy) {
            chain.addLast((String) e[0], (IFilter) e[1]);
        }
    }

    @Override
    public synchronized FilterChain clone() {
        FilterChain c = new FilterChain();
        for (Object[] e : entries) {
            c.entries.add(new Object[] { e[0], e[1] });
        }
        return c;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("{ ");
        for (Object[] e : entries) {
            sb.append('(').append(e[0]).append(':').append(e[1]).append(") ");
        }
        return sb.append('}').toString();
    }
}
