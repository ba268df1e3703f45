/*
 * Accepts only Message packets whose type is the same enum constant as the one given; every other
 * kind of packet is refused.
 */
package com.zalrelix.eim.service.xmpp.chat.filter;

import com.zalrelix.eim.service.xmpp.error.Message;
import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Accepts the messages of a type.
 */
public class QueryParams implements PacketFilter {
	private final Message.MessageType type;

	public QueryParams(Message.MessageType type) {
		this.type = type;
	}

	public boolean accept(Stanza packet) {
		// The instanceof check also refuses a null packet.
		return packet instanceof Message && ((Message) packet).getType() == type;
	}
}
