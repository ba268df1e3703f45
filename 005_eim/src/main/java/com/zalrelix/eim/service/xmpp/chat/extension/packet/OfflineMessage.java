/*
 * Models a flexible offline message retrieval iq and reads one back from XML. Items are collected
 * with addItem and the purge and fetch flags are set with their setters. getChildElementXML then
 * writes an offline element with the items first, then purge, then fetch. OfflineMessageRequest
 * reads the incoming element into a DOM element through ElementReader and fills a new
 * OfflineMessage from its child elements, so what it reads is written again in the same shape.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.packet;

import com.zalrelix.eim.service.xmpp.chat.extension.provider.ElementReader;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.provider.IQProvider;
import com.zalrelix.eim.util.position.XmlParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Flexible offline message retrieval (http://jabber.org/protocol/offline): the offline messages to
 * fetch, view or remove, each known by its node, or all of them.
 */
public class OfflineMessage extends IQ {
	public static final String NAMESPACE = "http://jabber.org/protocol/offline";

	/**
	 * An offline message: its node, the action asked for (view or remove) and its sender.
	 */
	public static class Item {
		private final String node;
		private String action;
		private String jid;

		public Item(String node) {
			this.node = node;
		}

		public String getNode() {
			return node;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getJid() {
			return jid;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}
	}

	/**
	 * Kept in insertion order, which is the order the item elements are written in; duplicates are
	 * kept.
	 */
	private final List<Item> items = new ArrayList<Item>();
	private boolean purge = false;
	private boolean fetch = false;

	public void addItem(Item item) {
		items.add(item);
	}

	/**
	 * A read-only view, not a copy, so items added later show through it.
	 */
	public List<Item> getItems() {
		return Collections.unmodifiableList(items);
	}

	public void setPurge(boolean purge) {
		this.purge = purge;
	}

	public void setFetch(boolean fetch) {
		this.fetch = fetch;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<offline xmlns=\"").append(NAMESPACE).append("\">");
		for (Item item : items) {
			buf.append("<item");
			// Action and jid are left out when null, so an item read without them is written
			// without them; node is always written.
			if (item.getAction() != null) {
				buf.append(" action=\"").append(escape(item.getAction())).append('"');
			}
			if (item.getJid() != null) {
				buf.append(" jid=\"").append(escape(item.getJid())).append('"');
			}
			buf.append(" node=\"").append(escape(item.getNode())).append("\"/>");
		}
		if (purge) {
			buf.append("<purge/>");
		}
		if (fetch) {
			buf.append("<fetch/>");
		}
		return buf.append("</offline>").toString();
	}

	/**
	 * Reads the offline element of an iq.
	 */
	public static class OfflineMessageRequest implements IQProvider {

		public IQ parse(XmlParser parser) throws Exception {
			OfflineMessage request = new OfflineMessage();
			for (Element e : ElementReader.children(ElementReader.read(parser))) {
				String name = e.getNodeName();
				// Other child elements are ignored. Purge and fetch are only ever switched on, so
				// a repeated purge or fetch element changes nothing.
				if ("item".equals(name)) {
					Item item = new Item(e.getAttribute("node"));
					item.setAction(ElementReader.attribute(e, "action"));
					item.setJid(ElementReader.attribute(e, "jid"));
					request.addItem(item);
				} else if ("purge".equals(name)) {
					request.setPurge(true);
				} else if ("fetch".equals(name)) {
					request.setFetch(true);
				}
			}
			return request;
		}
	}
}
