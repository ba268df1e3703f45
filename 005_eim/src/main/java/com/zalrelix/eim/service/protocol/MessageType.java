/*
 * Maps message kinds to the numeric codes written in the "bm" field. toString returns the code in
 * decimal, which is what MessagePacket sends.
 */
package com.zalrelix.eim.service.protocol;

public enum MessageType {
	INSTANT_MESSAGE(1), STATUS_MESSAGE(100), ACTION_MESSAGE(121), MEDIA_MESSAGE(
			122), FT_MESSAGE(123), PROFILE_MESSAGE(124), MOOD_MESSAGE(126);

	private final int code;

	MessageType(int code) {
		this.code = code;
	}

	public static MessageType fromString(String type) {
		if (type == null) {
			throw new NullPointerException("type");
		}

		// Non-numeric text throws NumberFormatException from parseInt.
		return MessageType.fromCode(Integer.parseInt(type));
	}

	public static MessageType fromCode(int code) {

		// A linear search over all constants; an unmatched code throws IllegalArgumentException.
		for (MessageType m : MessageType.values()) {
			if (m.code == code) {
				return m;
			}
		}

		throw new IllegalArgumentException("Unknown type: " + code);
	}

	@Override
	public String toString() {
		return String.valueOf(code);
	}
}
