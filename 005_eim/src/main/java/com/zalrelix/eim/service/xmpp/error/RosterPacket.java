package com.zalrelix.eim.service.xmpp.error;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The roster iq (jabber:iq:roster): a request for the roster, the roster, or a change of items.
 */
public class RosterPacket extends IQ {

	/**
	 * The subscription of an item; remove asks the server to drop it.
	 */
	public enum RosterAction {
		none, to, from, both, remove;

		/**
		 * @return the subscription of this name, else none
		 */
		public static RosterAction fromString(String value) {
			try {
				return value == null ? none : RosterAction.valueOf(value);
			} catch (IllegalArgumentException e) {
				return none;
			}
		}
	}

	/**
	 * The pending state of an item: subscribe or unsubscribe while such a request waits (the ask
	 * attribute), none for an item with neither a subscription nor a request.
	 */
	public enum SubscriptionType {
		none, subscribe, unsubscribe
	}

	/**
	 * An item of the roster: a contact with its name, subscription, pending state and groups.
	 */
	public static class MucItem {
		private final String user;
		private String name;
		private RosterAction action = null;
		private SubscriptionType subscriptionType = null;
		private final Set<String> groupNames = new LinkedHashSet<String>();
		private final List<ExtensionElement> extensions = new ArrayList<ExtensionElement>();

		public MucItem(String user, String name) {
			this.user = user == null ? null : user.toLowerCase();
			this.name = name;
		}

		public String getUser() {
			return user;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public RosterAction getAction() {
			return action;
		}

		public void setAction(RosterAction action) {
			this.action = action;
		}

		public SubscriptionType getSubscriptionType() {
			return subscriptionType;
		}

		public void setSubscriptionType(SubscriptionType subscriptionType) {
			this.subscriptionType = subscriptionType;
		}

		public Set<String> getGroupNames() {
			return Collections.unmodifiableSet(groupNames);
		}

		public void addGroup(String groupName) {
			groupNames.add(groupName);
		}

		public void removeGroup(String groupName) {
			groupNames.remove(groupName);
		}

		/**
		 * @return the extension of the item in this namespace (e.g. "google:roster"), or null
		 */
		public ExtensionElement getExtension(String namespace) {
			for (ExtensionElement ext : extensions) {
				if (namespace.equals(ext.getNamespace())) {
					return ext;
				}
			}
			return null;
		}

		public void addExtension(ExtensionElement extension) {
			extensions.add(extension);
		}

		public String toXml() {
			StringBuilder buf = new StringBuilder("<item jid=\"").append(escape(user)).append('"');
			if (name != null) {
				buf.append(" name=\"").append(escape(name)).append('"');
			}
			if (action != null) {
				buf.append(" subscription=\"").append(action).append('"');
			}
			if (subscriptionType != null && subscriptionType != SubscriptionType.none) {
				buf.append(" ask=\"").append(subscriptionType).append('"');
			}
			buf.append('>');
			for (String group : groupNames) {
				buf.append("<group>").append(escape(group)).append("</group>");
			}
			return buf.append("</item>").toString();
		}
	}

	private final List<MucItem> items = new ArrayList<MucItem>();

	public void addItem(MucItem item) {
		synchronized (items) {
			items.add(item);
		}
	}

	public int getItemCount() {
		synchronized (items) {
			return items.size();
		}
	}

	public Collection<MucItem> getItems() {
		synchronized (items) {
			return Collections.unmodifiableList(new ArrayList<MucItem>(items));
		}
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:roster\">");
		synchronized (items) {
			for (MucItem item : items) {
				buf.append(item.toXml());
			}
		}
		return buf.append("</query>").toString();
	}
}
