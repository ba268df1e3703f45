package com.zalrelix.eim.service.xmpp.chat.filter;

import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Accepts the packets from an address, ignoring case. A bare address (without resource) matches
 * each of its resources; a full address only itself.
 */
public class FromFilter implements PacketFilter {
	private final String address;
	private final boolean bare;

	public FromFilter(String address) {
		if (address == null) {
			throw new IllegalArgumentException("Parameter cannot be null.");
		}
		this.address = address.toLowerCase();
		this.bare = address.indexOf('/') < 0;
	}

	public boolean accept(Stanza packet) {
		String from = packet.getFrom();
		if (from == null) {
			return false;
		}
		from = from.toLowerCase();
		if (bare) {
			int slash = from.indexOf('/');
			return address.equals(slash < 0 ? from : from.substring(0, slash));
		}
		return address.equals(from);
	}
}
