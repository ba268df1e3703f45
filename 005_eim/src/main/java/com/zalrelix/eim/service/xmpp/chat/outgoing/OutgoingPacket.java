package com.zalrelix.eim.service.xmpp.chat.outgoing;

import com.zalrelix.eim.service.xmpp.chat.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Accepts the packets with the id of a packet that was sent, i.e. the answers to it.
 */
public class OutgoingPacket implements PacketFilter {
	private final String packetId;

	public OutgoingPacket(String packetId) {
		if (packetId == null) {
			throw new IllegalArgumentException("Packet ID cannot be null.");
		}
		this.packetId = packetId;
	}

	public boolean accept(Stanza packet) {
		return packetId.equals(packet.getPacketId());
	}

	@Override
	public String toString() {
		return "OutgoingPacket by id: " + packetId;
	}
}
