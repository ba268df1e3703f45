package com.zalrelix.eim.service.xmpp.lib.packet;

import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * A rule of a privacy list: it allows or denies the traffic of the JID, group or subscription
 * state it names (all traffic when it has no type), in the order of its number.
 */
public class PrivacyItem {

	public enum Type {
		group, jid, subscription;

		public String getValue() {
			return name();
		}
	}

	private final Type type;
	private final boolean allow;
	private final int order;
	private String value = null;

	/**
	 * @param type the type name ("jid", "group" or "subscription"), or null for a fall-through item
	 */
	public PrivacyItem(String type, boolean allow, int order) {
		this.type = type == null ? null : Type.valueOf(type);
		this.allow = allow;
		this.order = order;
	}

	public Type getType() {
		return type;
	}

	public boolean isAllow() {
		return allow;
	}

	public int getOrder() {
		return order;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the JID of a jid item, else null
	 */
	public String getJid() {
		return type == Type.jid ? value : null;
	}

	public String toXml() {
		StringBuilder buf = new StringBuilder("<item");
		if (type != null) {
			buf.append(" type=\"").append(type.getValue()).append('"');
			if (value != null) {
				buf.append(" value=\"").append(Stanza.escape(value)).append('"');
			}
		}
		buf.append(" action=\"").append(allow ? "allow" : "deny").append('"');
		buf.append(" order=\"").append(order).append("\"/>");
		return buf.toString();
	}
}
