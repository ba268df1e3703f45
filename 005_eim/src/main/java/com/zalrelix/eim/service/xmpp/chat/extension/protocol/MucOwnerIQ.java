package com.zalrelix.eim.service.xmpp.chat.extension.protocol;

import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.error.IQ;

/**
 * The room owner's iq (http://jabber.org/protocol/muc#owner): its extensions, such as the room
 * configuration form, go inside its query element.
 */
public class MucOwnerIQ extends IQ {
	public static final String NAMESPACE = "http://jabber.org/protocol/muc#owner";

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"").append(NAMESPACE).append("\">");
		for (ExtensionElement ext : getExtensions()) {
			buf.append(ext.toXml());
		}
		return buf.append("</query>").toString();
	}

	/**
	 * The extensions are written in the query element; only the error follows it.
	 */
	@Override
	protected void appendExtensions(StringBuilder buf) {
		if (getError() != null) {
			buf.append(getError().toXml());
		}
	}
}
