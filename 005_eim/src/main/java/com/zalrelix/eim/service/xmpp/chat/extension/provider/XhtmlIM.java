/*
 * Collects each body child of the html element, in document order, as its own XML text in an
 * XhtmlExtension; other children are skipped.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.chat.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.provider.ExtensionProvider;
import com.zalrelix.eim.util.position.XmlParser;

import org.w3c.dom.Element;

/**
 * Reads the html element of an XHTML-IM message: each body as XML text.
 */
public class XhtmlIM implements ExtensionProvider {

	public ExtensionElement parse(XmlParser parser) throws Exception {
		XhtmlExtension xhtml = new XhtmlExtension();
		for (Element body : ElementReader.children(ElementReader.read(parser))) {
			if ("body".equals(body.getNodeName())) {
				// The body is kept as serialized XML, markup included, rather than as plain text.
				xhtml.addBody(ElementReader.toXml(body));
			}
		}
		return xhtml;
	}
}
