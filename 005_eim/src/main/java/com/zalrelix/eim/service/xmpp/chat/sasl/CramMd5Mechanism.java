/*
 * Names CRAM-MD5, so the inherited flow asks the JDK for that SASL client and runs its exchange.
 */
package com.zalrelix.eim.service.xmpp.chat.sasl;

import com.zalrelix.eim.service.xmpp.chat.SaslAuthenticator;

/**
 * The CRAM-MD5 mechanism.
 */
public class CramMd5Mechanism extends SaslMechanism {

	public CramMd5Mechanism(SaslAuthenticator authenticator) {
		super(authenticator);
	}

	@Override
	protected String getName() {
		return "CRAM-MD5";
	}
}
