package com.zalrelix.eim.service.handler;

/**
 * A server packet that does not hold what the protocol requires.
 */
public class MySpaceProtocolException extends Exception {
	public MySpaceProtocolException(String message) {
		super(message);
	}

	public MySpaceProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
