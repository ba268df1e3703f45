/*
 * Holds a generic extension element read from a stanza and writes it back as XML: a name, a
 * namespace, ordered attributes and the text of simple child elements. A setter replaces an
 * earlier value of the same name. toXml writes the attributes first, then one child element per
 * value.
 */
package com.zalrelix.eim.service.xmpp.error;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An extension element kept as read: its attributes and the text of its simple child elements, e.g.
 * the delay stamp of "jabber:x:delay" or the ext attribute of the entity capabilities.
 */
public class DelayExtension implements ExtensionElement {
	private final String elementName;
	private final String namespace;
	/**
	 * Linked maps keep the order of first insertion, so the output follows the order read; a
	 * repeated name keeps its first position.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public DelayExtension(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public String getElementName() {
		return elementName;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getValue(String name) {
		return values.get(name);
	}

	public void setValue(String name, String value) {
		values.put(name, value);
	}

	public String toXml() {
		StringBuilder buf = new StringBuilder();
		buf.append('<').append(elementName).append(" xmlns=\"").append(namespace).append('"');
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			buf.append(' ').append(a.getKey()).append("=\"").append(Stanza.escape(a.getValue())).append('"');
		}
		// Without child values the element closes itself: name "x", namespace "ns" and attribute
		// a=1 give <x xmlns="ns" a="1"/>.
		if (values.isEmpty()) {
			return buf.append("/>").toString();
		}
		buf.append('>');
		for (Map.Entry<String, String> v : values.entrySet()) {
			buf.append('<').append(v.getKey()).append('>').append(Stanza.escape(v.getValue()))
				.append("</").append(v.getKey()).append('>');
		}
		return buf.append("</").append(elementName).append('>').toString();
	}
}
