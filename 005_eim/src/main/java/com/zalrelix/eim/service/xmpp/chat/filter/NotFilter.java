/*
 * Inverts one filter: a packet passes when the wrapped filter refuses it.
 */
package com.zalrelix.eim.service.xmpp.chat.filter;

import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Accepts a packet that its filter refuses.
 */
public class NotFilter implements PacketFilter {
	private final PacketFilter filter;

	public NotFilter(PacketFilter filter) {
		// The wrapped filter must be non-null, since accept calls it without a check.
		if (filter == null) {
			throw new IllegalArgumentException("Parameter cannot be null.");
		}
		this.filter = filter;
	}

	public boolean accept(Stanza packet) {
		return !filter.accept(packet);
	}
}
