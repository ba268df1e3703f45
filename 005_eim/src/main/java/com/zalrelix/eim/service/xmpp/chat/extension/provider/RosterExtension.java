/*
 * Builds a RosterItems extension from a jabber:x:roster element. Each item child becomes a roster
 * item with its jid, name and groups, and RosterItems writes them back out inside one x element,
 * in the order they were read.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.error.RosterPacket;
import com.zalrelix.eim.service.xmpp.provider.ExtensionProvider;
import com.zalrelix.eim.util.position.XmlParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads the roster items a contact sends in a message (jabber:x:roster).
 */
public class RosterExtension implements ExtensionProvider {

	/**
	 * The roster items sent.
	 */
	public static class RosterItems implements ExtensionElement {
		private final List<RosterPacket.MucItem> items = new ArrayList<RosterPacket.MucItem>();

		public String getElementName() {
			return "x";
		}

		public String getNamespace() {
			return "jabber:x:roster";
		}

		public void addItem(RosterPacket.MucItem item) {
			items.add(item);
		}

		public List<RosterPacket.MucItem> getItems() {
			// Callers get a read-only view, so only addItem changes the list.
			return Collections.unmodifiableList(items);
		}

		public String toXml() {
			StringBuilder buf = new StringBuilder("<x xmlns=\"jabber:x:roster\">");
			for (RosterPacket.MucItem item : items) {
				buf.append(item.toXml());
			}
			return buf.append("</x>").toString();
		}
	}

	public ExtensionElement parse(XmlParser parser) throws Exception {
		RosterItems result = new RosterItems();
		for (Element e : ElementReader.children(ElementReader.read(parser))) {
			// Children that are not item elements are skipped.
			if (!"item".equals(e.getNodeName())) {
				continue;
			}
			// The jid uses DOM getAttribute, which yields an empty string rather than null when
			// the attribute is missing; the name goes through ElementReader.attribute.
			RosterPacket.MucItem item = new RosterPacket.MucItem(e.getAttribute("jid"), ElementReader.attribute(e, "name"));
			// Only group children count, and each one adds one group, in document order.
			for (Element group : ElementReader.children(e)) {
				if ("group".equals(group.getNodeName())) {
					item.addGroup(group.getTextContent());
				}
			}
			result.addItem(item);
		}
		return result;
	}
}
