/*
 * Builds the x element sent in a presence that joins a room, holding an optional password and an
 * optional ConferenceInviteExtension that setInvitation stores as history. toXml writes the
 * password first, then the history's own XML, and leaves out whichever is null.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.protocol;

import com.zalrelix.eim.service.xmpp.chat.extension.conference.ConferenceInviteExtension;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * The extension of the presence that joins a room (http://jabber.org/protocol/muc): the room's
 * password and the history wanted.
 */
public class MucJoinExtension implements ExtensionElement {
	public static final String NAMESPACE = "http://jabber.org/protocol/muc";

	private String password = null;
	private ConferenceInviteExtension history = null;

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets the history to ask for.
	 */
	public void setInvitation(ConferenceInviteExtension history) {
		this.history = history;
	}

	/**
	 * With neither set, the result is just the namespaced x element with an explicit start and end
	 * tag and nothing inside.
	 */
	public String toXml() {
		StringBuilder buf = new StringBuilder("<x xmlns=\"").append(NAMESPACE).append("\">");
		if (password != null) {
			buf.append("<password>").append(Stanza.escape(password)).append("</password>");
		}
		if (history != null) {
			buf.append(history.toXml());
		}
		return buf.append("</x>").toString();
	}
}
