package com.zalrelix.eim.service.protocol;

/**
 * A "bm" message of a buddy: its type, sender and text.
 */
public class BuddyPacket extends ServerResponse {

	public BuddyPacket(ServerResponse r) {
		super(r);
	}

	/**
	 * The type from the "bm" code; an unknown code throws IllegalArgumentException.
	 */
	public MessageType getType() {
		return MessageType.fromString(getValue(bmType));
	}

	/**
	 * The user id of the sender.
	 */
	public String getFrom() {
		return getValue(fieldF);
	}

	public String getText() {
		return getValue(message);
	}
}
