/*
 * Combines filters with a logical or, checking them in the order they were added and stopping at
 * the first acceptance.
 */
package com.zalrelix.eim.service.xmpp.chat.filter;

import com.zalrelix.eim.service.xmpp.error.Stanza;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts a packet that any of its filters accepts; with no filter it accepts none.
 */
public class OrFilter implements PacketFilter {
	/**
	 * A copy-on-write list lets addFilter run while accept is iterating: accept walks a snapshot
	 * and gets no ConcurrentModificationException.
	 */
	private final List<PacketFilter> filters = new CopyOnWriteArrayList<PacketFilter>();

	public OrFilter(PacketFilter... filters) {
		for (PacketFilter filter : filters) {
			addFilter(filter);
		}
	}

	public void addFilter(PacketFilter filter) {
		if (filter == null) {
			throw new IllegalArgumentException("Parameter cannot be null.");
		}
		filters.add(filter);
	}

	public boolean accept(Stanza packet) {
		for (PacketFilter filter : filters) {
			if (filter.accept(packet)) {
				return true;
			}
		}
		return false;
	}
}
