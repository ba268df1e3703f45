/*
 * Holds the in-band bytestreams namespace and the provider for its open element; the outer class
 * only groups them and cannot be instantiated.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.error.DelayExtension;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.provider.ExtensionProvider;
import com.zalrelix.eim.util.position.XmlParser;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * In-band bytestreams (http://jabber.org/protocol/ibb).
 */
public class InBandBytestream {
	public static final String NAMESPACE = "http://jabber.org/protocol/ibb";

	private InBandBytestream() {
	}

	/**
	 * Reads the open element of an in-band bytestream: its sid, block-size and stanza attributes.
	 */
	public static class IBBOpenProvider implements ExtensionProvider {

		public ExtensionElement parse(XmlParser parser) throws Exception {
			Element open = ElementReader.read(parser);
			DelayExtension extension = new DelayExtension("open", NAMESPACE);
			NamedNodeMap attributes = open.getAttributes();
			// The DOM is built without namespace awareness, so the namespace declaration shows up
			// as an xmlns attribute and is skipped here. Every other attribute is copied as text
			// onto the extension.
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.item(i).getNodeName();
				if (!"xmlns".equals(name)) {
					extension.setAttribute(name, attributes.item(i).getNodeValue());
				}
			}
			return extension;
		}
	}
}
