package com.zalrelix.eim.service.xmpp.error;

/**
 * A child element of a stanza that is not part of the core protocol, known by its element name
 * and namespace.
 */
public interface ExtensionElement {

	String getElementName();

	String getNamespace();

	/**
	 * @return the element as XML text
	 */
	String toXml();
}
