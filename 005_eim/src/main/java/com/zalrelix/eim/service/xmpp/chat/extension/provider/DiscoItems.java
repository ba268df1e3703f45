/*
 * Fills a DiscoveryItemsIQ from the pull parser by counting depth, as DiscoInfo does, and leaves
 * the parser on the query's end tag.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.chat.extension.protocol.DiscoveryItemsIQ;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.provider.IQProvider;
import com.zalrelix.eim.util.position.XmlParser;

/**
 * Reads the query element of a disco#items iq.
 */
public class DiscoItems implements IQProvider {

	public IQ parse(XmlParser parser) throws Exception {
		DiscoveryItemsIQ iq = new DiscoveryItemsIQ();
		iq.setNode(parser.getAttributeValue("", "node"));
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlParser.START_TAG) {
				depth++;
				// Every item start tag, at any depth, adds one DiscoveryItem; other elements only
				// move the depth.
				if ("item".equals(parser.getName())) {
					DiscoveryItemsIQ.DiscoveryItem item = new DiscoveryItemsIQ.DiscoveryItem(parser.getAttributeValue("", "jid"));
					item.setName(parser.getAttributeValue("", "name"));
					item.setNode(parser.getAttributeValue("", "node"));
					iq.addItem(item);
				}
			} else if (event == XmlParser.END_TAG) {
				depth--;
			} else if (event == XmlParser.END_DOCUMENT) {
				// Ends the loop at the end of input even though depth is above zero, returning the
				// items read so far.
				break;
			}
		}
		return iq;
	}
}
