package com.zalrelix.eim.service.xmpp.error;

/**
 * Resource binding (urn:ietf:params:xml:ns:xmpp-bind): the request names the resource wanted, the
 * result carries the full JID the server bound.
 */
public class BindIq extends IQ {
	private String resource = null;
	private String jid = null;

	public BindIq() {
		setType(IQType.SET);
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * @return the full JID bound by the server
	 */
	public String getChallenge() {
		return jid;
	}

	public void setChallenge(String jid) {
		this.jid = jid;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\">");
		if (resource != null) {
			buf.append("<resource>").append(escape(resource)).append("</resource>");
		}
		if (jid != null) {
			buf.append("<jid>").append(escape(jid)).append("</jid>");
		}
		return buf.append("</bind>").toString();
	}
}
