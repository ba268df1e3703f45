/*
 * Accepts only iq packets, comparing their type by identity with the type given.
 */
package com.zalrelix.eim.service.xmpp.chat.filter;

import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Accepts the iq packets of a type.
 */
public class IQTypeFilter implements PacketFilter {
	private final IQ.IQType type;

	public IQTypeFilter(IQ.IQType type) {
		this.type = type;
	}

	public boolean accept(Stanza packet) {
		return packet instanceof IQ && ((IQ) packet).getType() == type;
	}
}
