package com.zalrelix.eim.service.xmpp.chat;

/**
 * How long to wait for the answer to a packet. The system property "lib.packetReplyTimeout"
 * (milliseconds) overrides the default.
 */
public final class PacketTimeout {
	private static final int DEFAULT_TIMEOUT = 5000;
	private static volatile int timeout = DEFAULT_TIMEOUT;

	private PacketTimeout() {
	}

	/**
	 * Reads the system property; a missing, malformed or non-positive value keeps the default.
	 */
	public static void init() {
		int value = Integer.getInteger("lib.packetReplyTimeout", DEFAULT_TIMEOUT);
		timeout = value > 0 ? value : DEFAULT_TIMEOUT;
	}

	public static int getTimeout() {
		return timeout;
	}

	public static void setTimeout(int ms) {
		if (ms <= 0) {
			throw new IllegalArgumentException("Timeout must be positive: " + ms);
		}
		timeout = ms;
	}

	/**
	 * @return the timeout in use for waiting answers
	 */
	public static int getDefault() {
		return timeout;
	}
}
