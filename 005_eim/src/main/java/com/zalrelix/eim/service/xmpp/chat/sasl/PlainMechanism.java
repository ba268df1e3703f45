/*
 * Names PLAIN; the inherited callbacks supply the user name and password to the JDK client of that
 * name.
 */
package com.zalrelix.eim.service.xmpp.chat.sasl;

import com.zalrelix.eim.service.xmpp.chat.SaslAuthenticator;

/**
 * The PLAIN mechanism.
 */
public class PlainMechanism extends SaslMechanism {

	public PlainMechanism(SaslAuthenticator authenticator) {
		super(authenticator);
	}

	@Override
	protected String getName() {
		return "PLAIN";
	}
}
