/*
 * Runs ANONYMOUS without a JDK SASL client, ignoring all credentials and the text of every
 * challenge.
 */
package com.zalrelix.eim.service.xmpp.chat.sasl;

import com.zalrelix.eim.service.xmpp.chat.SaslAuthenticator;

/**
 * The ANONYMOUS mechanism: no credentials; the server's challenges get empty responses.
 */
public class AnonymousMechanism extends SaslMechanism {

	public AnonymousMechanism(SaslAuthenticator authenticator) {
		super(authenticator);
	}

	@Override
	protected String getName() {
		return "ANONYMOUS";
	}

	@Override
	public void sendMessage(String username, String host, String password, int timeout) {
		// A null response leaves the auth element empty, without the '=' marker, and no SASL
		// client is created.
		authenticate(null);
	}

	@Override
	public void processChallenge(String challenge) {
		respond(null);
	}
}
