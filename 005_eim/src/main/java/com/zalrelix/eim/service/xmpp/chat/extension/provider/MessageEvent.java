package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.error.DelayExtension;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.provider.ExtensionProvider;
import com.zalrelix.eim.util.position.XmlParser;

import org.w3c.dom.Element;

/**
 * Reads a message event (jabber:x:event): the events asked for or told (offline, delivered,
 * displayed, composing) become values of the extension, and the id of the message they are about.
 */
public class MessageEvent implements ExtensionProvider {

	public ExtensionElement parse(XmlParser parser) throws Exception {
		Element x = ElementReader.read(parser);
		DelayExtension event = new DelayExtension("x", "jabber:x:event");
		for (Element child : ElementReader.children(x)) {
			event.setValue(child.getNodeName(), child.getTextContent());
		}
		return event;
	}
}
