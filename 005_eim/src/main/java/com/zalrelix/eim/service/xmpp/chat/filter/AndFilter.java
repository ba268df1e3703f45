/*
 * Combines filters with a logical and, checking them in the order they were added and stopping at
 * the first refusal; with no filters, every packet is accepted.
 */
package com.zalrelix.eim.service.xmpp.chat.filter;

import com.zalrelix.eim.service.xmpp.error.Stanza;

import java.util.ArrayList;
import java.util.List;

/**
 * Accepts a packet that all of its filters accept.
 */
public class AndFilter implements PacketFilter {
	private final List<PacketFilter> filters = new ArrayList<PacketFilter>();

	public AndFilter(PacketFilter... filters) {
		for (PacketFilter filter : filters) {
			addFilter(filter);
		}
	}

	public void addFilter(PacketFilter filter) {
		// Rejecting null here lets accept call each filter without a null check.
		if (filter == null) {
			throw new IllegalArgumentException("Parameter cannot be null.");
		}
		filters.add(filter);
	}

	public boolean accept(Stanza packet) {
		for (PacketFilter filter : filters) {
			if (!filter.accept(packet)) {
				return false;
			}
		}
		return true;
	}
}
