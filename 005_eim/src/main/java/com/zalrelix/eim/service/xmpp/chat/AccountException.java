package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Thrown when the server refuses or does not answer an account operation: a login, a registration
 * or a privacy list change.
 */
public class AccountException extends Exception {

	private Stanza.Error error = null;

	public AccountException(String message) {
		super(message);
	}

	public AccountException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param error the error the server answered with
	 */
	public AccountException(String message, Stanza.Error error) {
		super(message);
		this.error = error;
	}

	/**
	 * @return the error the server answered with, or null
	 */
	public Stanza.Error getError() {
		return error;
	}
}
