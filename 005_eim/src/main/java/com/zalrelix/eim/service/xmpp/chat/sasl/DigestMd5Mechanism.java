/*
 * Names DIGEST-MD5; the inherited callbacks supply the name, the password and the realm (default
 * or host) to the JDK client.
 */
package com.zalrelix.eim.service.xmpp.chat.sasl;

import com.zalrelix.eim.service.xmpp.chat.SaslAuthenticator;

/**
 * The DIGEST-MD5 mechanism.
 */
public class DigestMd5Mechanism extends SaslMechanism {

	public DigestMd5Mechanism(SaslAuthenticator authenticator) {
		super(authenticator);
	}

	@Override
	protected String getName() {
		return "DIGEST-MD5";
	}
}
