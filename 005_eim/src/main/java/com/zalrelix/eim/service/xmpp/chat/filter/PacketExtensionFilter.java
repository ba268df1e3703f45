package com.zalrelix.eim.service.xmpp.chat.filter;

import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Accepts the packets carrying an extension of a name (any if null) and namespace.
 */
public class PacketExtensionFilter implements PacketFilter {
	private final String elementName;
	private final String namespace;

	public PacketExtensionFilter(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public PacketExtensionFilter(String namespace) {
		this(null, namespace);
	}

	public boolean accept(Stanza packet) {
		return packet.getExtension(elementName, namespace) != null;
	}
}
