package com.zalrelix.eim.service.xmpp.error;

/**
 * Asks the server to establish the session (urn:ietf:params:xml:ns:xmpp-session) once the
 * resource is bound.
 */
public class SaslResponse extends IQ {

	public SaslResponse() {
		setType(IQType.SET);
	}

	@Override
	public String getChildElementXML() {
		return "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>";
	}
}
