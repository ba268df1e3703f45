/*
 * Fills a VCardPacket from a vCard element by looking at each direct child once. The structured
 * children N, ORG, EMAIL, TEL, ADR and PHOTO are taken apart field by field. Any other child with
 * no child elements is stored as a simple field under its own name. The helper has tells whether a
 * child carries a marker element such as WORK, which decides between home and work.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.chat.extension.vcard.VCardPacket;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.provider.IQProvider;
import com.zalrelix.eim.util.position.XmlParser;

import java.util.Base64;

import org.w3c.dom.Element;

/**
 * Reads the vCard element of a vcard-temp iq.
 */
public class VCard implements IQProvider {

	public IQ parse(XmlParser parser) throws Exception {
		VCardPacket vCard = new VCardPacket();
		for (Element e : ElementReader.children(ElementReader.read(parser))) {
			String name = e.getNodeName();
			if ("N".equals(name)) {
				vCard.setLastName(ElementReader.childText(e, "FAMILY"));
				vCard.setFirstName(ElementReader.childText(e, "GIVEN"));
				vCard.setMiddleName(ElementReader.childText(e, "MIDDLE"));
			} else if ("ORG".equals(name)) {
				vCard.setOrganization(ElementReader.childText(e, "ORGNAME"));
			} else if ("EMAIL".equals(name)) {
				String address = ElementReader.childText(e, "USERID");
				// Any EMAIL without a WORK marker is treated as home, including one that has no
				// marker at all.
				if (has(e, "WORK")) {
					vCard.setEmailWork(address);
				} else {
					vCard.setEmailHome(address);
				}
			} else if ("TEL".equals(name)) {
				String number = ElementReader.childText(e, "NUMBER");
				// The phone type is the last child that is not HOME, WORK, NUMBER or PREF, or
				// VOICE if there is none. Example: <TEL><WORK/><CELL/><NUMBER>5</NUMBER></TEL>
				// gives type CELL, stored as a work phone with number 5.
				String type = "VOICE";
				for (Element t : ElementReader.children(e)) {
					String n = t.getNodeName();
					if (!"HOME".equals(n) && !"WORK".equals(n) && !"NUMBER".equals(n) && !"PREF".equals(n)) {
						type = n;
					}
				}
				if (has(e, "WORK")) {
					vCard.setPhoneWork(type, number);
				} else {
					vCard.setPhoneHome(type, number);
				}
			} else if ("ADR".equals(name)) {
				boolean work = has(e, "WORK");
				for (Element field : ElementReader.children(e)) {
					String n = field.getNodeName();
					// Every child other than the HOME, WORK and PREF markers becomes an address
					// field named after its element, e.g. STREET or PCODE.
					if (!"HOME".equals(n) && !"WORK".equals(n) && !"PREF".equals(n)) {
						if (work) {
							vCard.setAddressFieldWork(n, field.getTextContent());
						} else {
							vCard.setAddressFieldHome(n, field.getTextContent());
						}
					}
				}
			} else if ("PHOTO".equals(name)) {
				String binval = ElementReader.childText(e, "BINVAL");
				if (binval != null) {
					// The MIME decoder ignores the line breaks that BINVAL text may contain; the
					// TYPE text is passed on as the format.
					vCard.setAvatar(Base64.getMimeDecoder().decode(binval.trim()), ElementReader.childText(e, "TYPE"));
				}
			} else if (ElementReader.children(e).isEmpty()) {
				vCard.setField(name, e.getTextContent());
			}
		}
		return vCard;
	}

	private static boolean has(Element e, String child) {
		for (Element c : ElementReader.children(e)) {
			if (child.equals(c.getNodeName())) {
				return true;
			}
		}
		return false;
	}
}
