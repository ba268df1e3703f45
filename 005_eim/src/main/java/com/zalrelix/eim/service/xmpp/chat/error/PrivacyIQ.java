package com.zalrelix.eim.service.xmpp.chat.error;

import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.lib.packet.PrivacyItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The privacy lists iq (jabber:iq:privacy): named lists of items, the active and default list
 * names, or the request to decline either.
 */
public class PrivacyIQ extends IQ {
	private final Map<String, List<PrivacyItem>> lists = new LinkedHashMap<String, List<PrivacyItem>>();
	private String activeName = null;
	private boolean activated = false;
	private boolean declined = false;
	private String defaultName = null;
	private String deleteName = null;

	/**
	 * Sets the items of a list; an empty list asks for its items, or in a set deletes it.
	 */
	public void setList(String listName, List<PrivacyItem> items) {
		lists.put(listName, items);
	}

	/**
	 * @return the items of the list, or null if the packet does not hold it
	 */
	public List<PrivacyItem> getItemsFor(String listName) {
		return lists.get(listName);
	}

	public String getActiveName() {
		return activeName;
	}

	public void setActiveName(String activeName) {
		this.activeName = activeName;
	}

	/**
	 * Makes the active element part of the packet: naming the active list, or with no name
	 * declining any active list.
	 */
	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public String getDefaultName() {
		return defaultName;
	}

	public void setDefaultName(String defaultName) {
		this.defaultName = defaultName;
	}

	/**
	 * Declines the default list: the default element is sent without name.
	 */
	public void setDeclined(boolean declined) {
		this.declined = declined;
	}

	/**
	 * Deletes a list: it is sent without items.
	 */
	public void setDeleteName(String listName) {
		this.deleteName = listName;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:privacy\">");
		if (activated || activeName != null) {
			if (activeName != null) {
				buf.append("<active name=\"").append(escape(activeName)).append("\"/>");
			} else {
				buf.append("<active/>");
			}
		}
		if (declined) {
			buf.append("<default/>");
		} else if (defaultName != null) {
			buf.append("<default name=\"").append(escape(defaultName)).append("\"/>");
		}
		if (deleteName != null) {
			buf.append("<list name=\"").append(escape(deleteName)).append("\"/>");
		}
		for (Map.Entry<String, List<PrivacyItem>> list : lists.entrySet()) {
			List<PrivacyItem> items = list.getValue() == null ? new ArrayList<PrivacyItem>() : list.getValue();
			if (items.isEmpty()) {
				buf.append("<list name=\"").append(escape(list.getKey())).append("\"/>");
				continue;
			}
			buf.append("<list name=\"").append(escape(list.getKey())).append("\">");
			for (PrivacyItem item : items) {
				buf.append(item.toXml());
			}
			buf.append("</list>");
		}
		return buf.append("</query>").toString();
	}
}
