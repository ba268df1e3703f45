package com.zalrelix.eim.service.xmpp.error;

/**
 * A presence stanza: its type, and for an available presence the mode, status and priority.
 */
public class PresencePacket extends Stanza {

	public enum PresenceType {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error;

		public String getValue() {
			return name();
		}

		/**
		 * @return the type of this name; a presence without type is available
		 */
		public static PresenceType fromString(String name) {
			if (name == null) {
				return available;
			}
			return PresenceType.valueOf(name);
		}
	}

	public enum PresenceMode {
		chat, available, away, xa, dnd;

		public String getValue() {
			return name();
		}

		/**
		 * @return the mode of this show value, else null
		 */
		public static PresenceMode fromString(String name) {
			try {
				return name == null ? null : PresenceMode.valueOf(name);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}

	private PresenceType type = PresenceType.available;
	private PresenceMode mode = null;
	private String status = null;
	private int priority = Integer.MIN_VALUE;
	private String photoHash = null;

	public PresencePacket(PresenceType type) {
		setType(type);
	}

	public PresenceType getType() {
		return type;
	}

	public void setType(PresenceType type) {
		if (type == null) {
			throw new NullPointerException("Type cannot be null");
		}
		this.type = type;
	}

	public PresenceMode getMode() {
		return mode;
	}

	public void setMode(PresenceMode mode) {
		this.mode = mode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the priority, or Integer.MIN_VALUE when none is set
	 */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		if (priority < -128 || priority > 127) {
			throw new IllegalArgumentException("Priority value " + priority + " is not valid");
		}
		this.priority = priority;
	}

	/**
	 * Sets the SHA-1 of the avatar told in the vCard update (vcard-temp:x:update); "" tells there
	 * is no avatar, null leaves the update out.
	 */
	public void setPhotoHash(String photoHash) {
		this.photoHash = photoHash;
	}

	/**
	 * Leaves only what the type of the presence carries: a presence other than available loses
	 * its show, priority and avatar update.
	 */
	public void normalize() {
		if (type != PresenceType.available) {
			mode = null;
			priority = Integer.MIN_VALUE;
			photoHash = null;
		}
	}

	public boolean isAvailable() {
		return type == PresenceType.available;
	}

	@Override
	public String toXml() {
		StringBuilder buf = new StringBuilder("<presence");
		appendAttributes(buf);
		if (type != PresenceType.available) {
			buf.append(" type=\"").append(type.getValue()).append('"');
		}
		buf.append('>');
		if (status != null) {
			buf.append("<status>").append(escape(status)).append("</status>");
		}
		if (priority != Integer.MIN_VALUE) {
			buf.append("<priority>").append(priority).append("</priority>");
		}
		if (mode != null && mode != PresenceMode.available) {
			buf.append("<show>").append(mode.getValue()).append("</show>");
		}
		if (photoHash != null) {
			buf.append("<x xmlns=\"vcard-temp:x:update\">");
			buf.append(photoHash.length() == 0 ? "<photo/>" : "<photo>" + escape(photoHash) + "</photo>");
			buf.append("</x>");
		}
		appendExtensions(buf);
		return buf.append("</presence>").toString();
	}
}
