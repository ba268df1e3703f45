/*
 * Turns a muc#user x element into a MucUserExtension by walking its child elements once, in
 * document order. Invite and decline share one reader and differ only in which setter gets the
 * result. Each item child is added to a list, while status, password and destroy each go to their
 * own setter. Children of any other name are skipped.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.chat.extension.protocol.MucUserExtension;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.provider.ExtensionProvider;
import com.zalrelix.eim.util.position.XmlParser;

import org.w3c.dom.Element;

/**
 * Reads the room user's extension (http://jabber.org/protocol/muc#user).
 */
public class MucUser implements ExtensionProvider {

	public ExtensionElement parse(XmlParser parser) throws Exception {
		MucUserExtension mucUser = new MucUserExtension();
		for (Element e : ElementReader.children(ElementReader.read(parser))) {
			String name = e.getNodeName();
			// Invite and decline carry the same from, to and reason, so one MucInvite is filled
			// for either, and only the setter depends on the name.
			if ("invite".equals(name) || "decline".equals(name)) {
				MucUserExtension.MucInvite invite = new MucUserExtension.MucInvite();
				invite.setFrom(ElementReader.attribute(e, "from"));
				invite.setTo(ElementReader.attribute(e, "to"));
				invite.setReason(ElementReader.childText(e, "reason"));
				if ("invite".equals(name)) {
					mucUser.setInvite(invite);
				} else {
					mucUser.setDecline(invite);
				}
			} else if ("item".equals(name)) {
				MucUserExtension.MucItem item = new MucUserExtension.MucItem();
				item.setJid(ElementReader.attribute(e, "jid"));
				item.setNick(ElementReader.attribute(e, "nick"));
				item.setRole(ElementReader.attribute(e, "role"));
				item.setAffiliation(ElementReader.attribute(e, "affiliation"));
				item.setReason(ElementReader.childText(e, "reason"));
				// Items accumulate, so several item children give several entries.
				mucUser.addItem(item);
			} else if ("status".equals(name)) {
				// DOM getAttribute gives an empty string, not null, when the code attribute is
				// missing.
				mucUser.setStatus(new MucUserExtension.Status(e.getAttribute("code")));
			} else if ("password".equals(name)) {
				mucUser.setPasswordHash(e.getTextContent());
			} else if ("destroy".equals(name)) {
				MucUserExtension.Destroy destroy = new MucUserExtension.Destroy();
				destroy.setAlternate(ElementReader.attribute(e, "jid"));
				destroy.setReason(ElementReader.childText(e, "reason"));
				mucUser.setDestroy(destroy);
			}
		}
		return mucUser;
	}
}
