package com.zalrelix.eim.service.handler;

/**
 * A server packet that does not hold what the protocol requires.
 */
public class ProtocolException2 extends Exception {
	public ProtocolException2(String message) {
		super(message);
	}

	public ProtocolException2(String message, Throwable cause) {
		super(message, cause);
	}
}
