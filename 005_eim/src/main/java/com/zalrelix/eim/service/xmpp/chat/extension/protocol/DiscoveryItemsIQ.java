/*
 * Holds the items and optional node of a disco#items query and writes them as the iq's query child
 * element, each item writing itself through DiscoveryItem.toXml. DiscoItems builds one from
 * incoming XML. The add, get and serialize methods share the object's lock.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.protocol;

import com.zalrelix.eim.service.xmpp.error.IQ;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Service discovery of items (http://jabber.org/protocol/disco#items): the entities an entity
 * offers, e.g. the services of a server.
 */
public class DiscoveryItemsIQ extends IQ {
	public static final String NAMESPACE = "http://jabber.org/protocol/disco#items";

	/**
	 * An entity found: its JID, name and node.
	 */
	public static class DiscoveryItem {
		private final String jid;
		private String name;
		private String node;

		public DiscoveryItem(String jid) {
			this.jid = jid;
		}

		public String getJid() {
			return jid;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getNode() {
			return node;
		}

		public void setNode(String node) {
			this.node = node;
		}

		/**
		 * The jid attribute is always written, and name and node only when set, in that order, so
		 * an item with only a jid becomes a single empty item element carrying just jid.
		 */
		public String toXml() {
			StringBuilder buf = new StringBuilder("<item jid=\"").append(escape(jid)).append('"');
			if (name != null) {
				buf.append(" name=\"").append(escape(name)).append('"');
			}
			if (node != null) {
				buf.append(" node=\"").append(escape(node)).append('"');
			}
			return buf.append("/>").toString();
		}
	}

	private final List<DiscoveryItem> items = new ArrayList<DiscoveryItem>();
	private String node;

	public synchronized void addItem(DiscoveryItem item) {
		items.add(item);
	}

	/**
	 * Returns an iterator over a copy, so callers can walk it while other threads add items.
	 */
	public synchronized Iterator<DiscoveryItem> getItems() {
		return new ArrayList<DiscoveryItem>(items).iterator();
	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	@Override
	public synchronized String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"").append(NAMESPACE).append('"');
		if (node != null) {
			buf.append(" node=\"").append(escape(node)).append('"');
		}
		buf.append('>');
		for (DiscoveryItem item : items) {
			buf.append(item.toXml());
		}
		return buf.append("</query>").toString();
	}
}
