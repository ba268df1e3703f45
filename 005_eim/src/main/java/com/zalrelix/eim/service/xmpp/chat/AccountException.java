package com.zalrelix.eim.service.xmpp.chat;

/**
 * Thrown when the server refuses or does not answer an account operation: a login, a registration
 * or a privacy list change.
 */
public class AccountException extends Exception {

	public AccountException(String message) {
		super(message);
	}

	public AccountException(String message, Throwable cause) {
		super(message, cause);
	}
}
