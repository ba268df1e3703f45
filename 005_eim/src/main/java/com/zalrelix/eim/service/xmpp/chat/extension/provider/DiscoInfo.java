/*
 * Fills a DiscoveryInfoIQ straight from the pull parser, without building a DOM element, and
 * leaves the parser on the query's end tag.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.chat.extension.protocol.DiscoveryInfoIQ;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.provider.IQProvider;
import com.zalrelix.eim.util.position.XmlParser;

/**
 * Reads the query element of a disco#info iq.
 */
public class DiscoInfo implements IQProvider {

	public IQ parse(XmlParser parser) throws Exception {
		DiscoveryInfoIQ iq = new DiscoveryInfoIQ();
		iq.setNode(parser.getAttributeValue("", "node"));
		// Starts at one because the parser is expected on the query start tag, e.g. query, feature
		// start, feature end, query end gives depths 2, 1, 0, ending the loop. Identity and
		// feature elements are taken at any depth.
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlParser.START_TAG) {
				depth++;
				if ("identity".equals(parser.getName())) {
					iq.addIdentity(new DiscoveryInfoIQ.DiscoveryIdentity(parser.getAttributeValue("", "category"),
						parser.getAttributeValue("", "type"), parser.getAttributeValue("", "name")));
				} else if ("feature".equals(parser.getName())) {
					iq.addFeature(parser.getAttributeValue("", "var"));
				}
			} else if (event == XmlParser.END_TAG) {
				depth--;
			} else if (event == XmlParser.END_DOCUMENT) {
				break;
			}
		}
		return iq;
	}
}
