/*
 * Tests an iq by the start tag of the XML that its child element serializes to, rather than by
 * parsed fields.
 */
package com.zalrelix.eim.service.xmpp.chat.filter;

import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Stanza;

import java.util.regex.Pattern;

/**
 * Accepts the iq packets whose child element has a name and namespace.
 */
public class ElementNamespaceFilter implements PacketFilter {
	private final String elementName;
	private final String namespace;

	public ElementNamespaceFilter(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public boolean accept(Stanza packet) {
		if (!(packet instanceof IQ)) {
			return false;
		}
		String child = ((IQ) packet).getChildElementXML();
		// startsWith is only a quick check: "<queryx" passes it for the name query, and the
		// pattern below then refuses it.
		if (child == null || !child.startsWith("<" + elementName)) {
			return false;
		}
		int end = child.indexOf('>');
		String tag = end < 0 ? child : child.substring(0, end);
		// The pattern needs whitespace after the name and before xmlns, takes either quote style
		// and allows other attributes around it. Example: <query id='1' xmlns="jabber:iq:roster"
		// matches the name query with that namespace.
		return Pattern.compile("<" + Pattern.quote(elementName) + "(\\s[^>]*)?\\sxmlns\\s*=\\s*[\"']"
			+ Pattern.quote(namespace) + "[\"'].*", Pattern.DOTALL).matcher(tag).matches();
	}
}
