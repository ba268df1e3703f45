/*
 * Holds the identities, features and optional node of a disco#info query and writes them as the
 * query child element of an iq. DiscoInfo fills one from incoming XML through addIdentity,
 * addFeature and setNode. The list methods and getChildElementXML share the object's lock, so
 * serialization does not run while an add is under way.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.protocol;

import com.zalrelix.eim.service.xmpp.error.IQ;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Service discovery of information (http://jabber.org/protocol/disco#info): what an entity is
 * (its identities) and the features it supports.
 */
public class DiscoveryInfoIQ extends IQ {
	public static final String NAMESPACE = "http://jabber.org/protocol/disco#info";

	/**
	 * What an entity is: a category (e.g. "conference") and a type (e.g. "text").
	 */
	public static class DiscoveryIdentity {
		private final String category;
		private final String type;
		private final String name;

		public DiscoveryIdentity(String category, String type, String name) {
			this.category = category;
			this.type = type;
			this.name = name;
		}

		public String getCategory() {
			return category;
		}

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}
	}

	private final List<DiscoveryIdentity> identities = new ArrayList<DiscoveryIdentity>();
	private final List<String> features = new ArrayList<String>();
	private String node;

	public synchronized void addIdentity(DiscoveryIdentity identity) {
		identities.add(identity);
	}

	/**
	 * Iterates over a copy taken under the lock, so the caller needs no lock. Later additions, or
	 * a remove through the iterator, do not touch the stored list.
	 */
	public synchronized Iterator<DiscoveryIdentity> getIdentities() {
		return new ArrayList<DiscoveryIdentity>(identities).iterator();
	}

	public synchronized void addFeature(String feature) {
		features.add(feature);
	}

	/**
	 * Exact, case-sensitive string match over every added feature; a feature added twice is kept
	 * and written twice.
	 */
	public synchronized boolean hasFeature(String feature) {
		return features.contains(feature);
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
		// Identities are written before features; category is always written, type and name only
		// when not null.
		for (DiscoveryIdentity identity : identities) {
			buf.append("<identity category=\"").append(escape(identity.getCategory())).append('"');
			if (identity.getType() != null) {
				buf.append(" type=\"").append(escape(identity.getType())).append('"');
			}
			if (identity.getName() != null) {
				buf.append(" name=\"").append(escape(identity.getName())).append('"');
			}
			buf.append("/>");
		}
		for (String feature : features) {
			buf.append("<feature var=\"").append(escape(feature)).append("\"/>");
		}
		return buf.append("</query>").toString();
	}
}
