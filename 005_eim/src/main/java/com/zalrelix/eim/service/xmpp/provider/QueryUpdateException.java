/*
 * Builds a PrivacyIQ from the query element of a privacy-lists iq. The active and default names
 * are taken only when they carry a name attribute. Each list element becomes a named list of
 * PrivacyItems in document order, and other children are skipped.
 */
package com.zalrelix.eim.service.xmpp.provider;

import com.zalrelix.eim.service.xmpp.chat.error.PrivacyIQ;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.ElementReader;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.lib.packet.PrivacyItem;
import com.zalrelix.eim.util.position.XmlParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads the query element of a privacy lists iq (jabber:iq:privacy).
 */
public class QueryUpdateException implements IQProvider {

	public IQ parse(XmlParser parser) throws Exception {
		Element query = ElementReader.read(parser);
		PrivacyIQ privacy = new PrivacyIQ();
		for (Element e : ElementReader.children(query)) {
			String name = e.getNodeName();
			if ("active".equals(name) && e.hasAttribute("name")) {
				privacy.setActiveName(e.getAttribute("name"));
			} else if ("default".equals(name) && e.hasAttribute("name")) {
				privacy.setDefaultName(e.getAttribute("name"));
			} else if ("list".equals(name)) {
				List<PrivacyItem> items = new ArrayList<PrivacyItem>();
				for (Element i : ElementReader.children(e)) {
					// Any action other than "allow", a missing one included, makes a deny item. A
					// missing or non-numeric order makes Integer.parseInt throw, and an unknown
					// type name makes the PrivacyItem constructor throw, so parse fails.
					PrivacyItem item = new PrivacyItem(ElementReader.attribute(i, "type"),
						"allow".equals(i.getAttribute("action")), Integer.parseInt(i.getAttribute("order")));
					item.setValue(ElementReader.attribute(i, "value"));
					items.add(item);
				}
				privacy.setList(e.getAttribute("name"), items);
			}
		}
		return privacy;
	}
}
