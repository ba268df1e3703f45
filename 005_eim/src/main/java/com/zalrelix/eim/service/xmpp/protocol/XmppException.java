package com.zalrelix.eim.service.xmpp.protocol;

/**
 * A contact list change that the protocol cannot make, with the error that caused it.
 */
public class XmppException extends Exception {

	public XmppException(String message) {
		super(message);
	}

	public XmppException(String message, Throwable error) {
		super(message, error);
	}

	/**
	 * @return the error that caused this one, or null
	 */
	public Throwable getError() {
		return getCause();
	}
}
