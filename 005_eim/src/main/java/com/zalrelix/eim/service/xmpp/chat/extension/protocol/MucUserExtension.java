/*
 * Holds the parts of a muc#user x element and writes them as XML. Nested classes carry the
 * invitation, the declined invitation, the occupant item, the status code and the destroy data.
 * The extension keeps at most one of each, and each setter or addItem replaces the one before.
 * toXml writes the invite, decline, item, password and status, in that order and each only when
 * set, with invite and decline sharing MucInvite's writer.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.protocol;

import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * The room user's extension (http://jabber.org/protocol/muc#user): an invitation, a declined
 * invitation, the item of an occupant, a status code, the destruction of the room, or the room's
 * password.
 */
public class MucUserExtension implements ExtensionElement {
	public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";

	/** An invitation to the room: from whom (received) or to whom (sent), and why. */
	public static class MucInvite {
		/**
		 * Each of the three fields is optional; null ones are left out of the written element.
		 */
		private String from;
		private String to;
		private String reason;

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String getTo() {
			return to;
		}

		public void setTo(String to) {
			this.to = to;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		/**
		 * The element name is passed in because the same fields serve both invite and decline. to
		 * is written before from, each only when set, and the element always gets an explicit end
		 * tag, e.g. to set alone with no reason gives an invite start tag with a to attribute
		 * followed at once by its end tag.
		 */
		String toXml(String element) {
			StringBuilder buf = new StringBuilder("<").append(element);
			if (to != null) {
				buf.append(" to=\"").append(Stanza.escape(to)).append('"');
			}
			if (from != null) {
				buf.append(" from=\"").append(Stanza.escape(from)).append('"');
			}
			buf.append('>');
			if (reason != null) {
				buf.append("<reason>").append(Stanza.escape(reason)).append("</reason>");
			}
			return buf.append("</").append(element).append('>').toString();
		}
	}

	/** An occupant of the room: JID, nick, role and affiliation. */
	public static class MucItem {
		private String jid;
		private String nick;
		private String role;
		private String affiliation;
		private String reason;

		public String getJid() {
			return jid;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public String getNick() {
			return nick;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public String getRole() {
			return role;
		}

		public void setRole(String role) {
			this.role = role;
		}

		public void setAffiliation(String affiliation) {
			this.affiliation = affiliation;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		/**
		 * Attributes go out in the order affiliation, jid, nick, role, each only when not null.
		 * The reason becomes a child element, so an item with nothing set is written as an empty
		 * item element.
		 */
		String toXml() {
			StringBuilder buf = new StringBuilder("<item");
			if (affiliation != null) {
				buf.append(" affiliation=\"").append(Stanza.escape(affiliation)).append('"');
			}
			if (jid != null) {
				buf.append(" jid=\"").append(Stanza.escape(jid)).append('"');
			}
			if (nick != null) {
				buf.append(" nick=\"").append(Stanza.escape(nick)).append('"');
			}
			if (role != null) {
				buf.append(" role=\"").append(Stanza.escape(role)).append('"');
			}
			buf.append('>');
			if (reason != null) {
				buf.append("<reason>").append(Stanza.escape(reason)).append("</reason>");
			}
			return buf.append("</item>").toString();
		}
	}

	/** A status code of the room, e.g. 201 for a room just created. */
	public static class Status {
		/**
		 * Kept as text and written as the status element's code attribute.
		 */
		private final String code;

		public Status(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/** The room was destroyed: its alternate room and why. */
	public static class Destroy {
		private String alternate;
		private String reason;

		public String getAlternate() {
			return alternate;
		}

		public void setAlternate(String alternate) {
			this.alternate = alternate;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}
	}

	/**
	 * Both hold a MucInvite, and which element name each is written under is decided only by the
	 * field, not by the object.
	 */
	private MucInvite invite;
	private MucInvite decline;
	private MucItem item;
	private Status status;
	private Destroy destroy;
	/**
	 * The value set here is written unchanged, through escape, as the text of the password
	 * element.
	 */
	private String passwordHash;

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public MucInvite getInvite() {
		return invite;
	}

	public void setInvite(MucInvite invite) {
		this.invite = invite;
	}

	public MucInvite getDecline() {
		return decline;
	}

	public void setDecline(MucInvite decline) {
		this.decline = decline;
	}

	public MucItem getItem() {
		return item;
	}

	/**
	 * Sets the one item of the extension.
	 */
	public void addItem(MucItem item) {
		this.item = item;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Destroy getDestroy() {
		return destroy;
	}

	public void setDestroy(Destroy destroy) {
		this.destroy = destroy;
	}

	/**
	 * @return the password of the room, or null
	 */
	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public String toXml() {
		StringBuilder buf = new StringBuilder("<x xmlns=\"").append(NAMESPACE).append("\">");
		if (invite != null) {
			buf.append(invite.toXml("invite"));
		}
		if (decline != null) {
			buf.append(decline.toXml("decline"));
		}
		if (item != null) {
			buf.append(item.toXml());
		}
		if (passwordHash != null) {
			buf.append("<password>").append(Stanza.escape(passwordHash)).append("</password>");
		}
		if (status != null) {
			buf.append("<status code=\"").append(Stanza.escape(status.getCode())).append("\"/>");
		}
		return buf.append("</x>").toString();
	}
}
