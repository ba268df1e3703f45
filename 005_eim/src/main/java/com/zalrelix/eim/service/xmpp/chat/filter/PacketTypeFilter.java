/*
 * Filters packets by Java type, so a superclass such as IQ also accepts its subclasses, like
 * VCardPacket.
 */
package com.zalrelix.eim.service.xmpp.chat.filter;

import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Accepts the packets of a class, or of its subclasses.
 */
public class PacketTypeFilter implements PacketFilter {
	private final Class<?> packetType;

	public PacketTypeFilter(Class<?> packetType) {
		// Classes outside the Stanza hierarchy could never match a packet, so they are refused at
		// construction.
		if (!Stanza.class.isAssignableFrom(packetType)) {
			throw new IllegalArgumentException("Packet type must be a sub-class of Stanza.");
		}
		this.packetType = packetType;
	}

	public boolean accept(Stanza packet) {
		// isInstance returns false for a null packet.
		return packetType.isInstance(packet);
	}
}
