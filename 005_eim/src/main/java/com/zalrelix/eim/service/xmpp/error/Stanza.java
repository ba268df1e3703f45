package com.zalrelix.eim.service.xmpp.error;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the XMPP stanzas (message, presence, iq): addresses, the packet id, the error and the
 * extension elements. Subclasses write their own XML in toXml.
 */
public abstract class Stanza {
	private static final String ID_PREFIX = Long.toString(System.currentTimeMillis() % 100000, 36) + "-";
	private static final AtomicLong idCounter = new AtomicLong();

	private String packetId = null;
	private String to = null;
	private String from = null;
	private Error error = null;
	private final List<ExtensionElement> extensions = new ArrayList<ExtensionElement>();

	public static synchronized String nextId() {
		return ID_PREFIX + idCounter.getAndIncrement();
	}

	/**
	 * A packet id is made when first asked for, so a parsed packet keeps the id it came with.
	 */
	public String getPacketId() {
		if (packetId == null) {
			packetId = nextId();
		}
		return packetId;
	}

	public String getPacketID() {
		return getPacketId();
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}

	public synchronized Collection<ExtensionElement> getExtensions() {
		return Collections.unmodifiableList(new ArrayList<ExtensionElement>(extensions));
	}

	/**
	 * @return the first extension of this namespace, or null
	 */
	public ExtensionElement getExtension(String namespace) {
		return getExtension(null, namespace);
	}

	/**
	 * @return the first extension of this element name (any if null) and namespace, or null
	 */
	public synchronized ExtensionElement getExtension(String elementName, String namespace) {
		for (ExtensionElement ext : extensions) {
			if ((elementName == null || elementName.equals(ext.getElementName()))
				&& namespace != null && namespace.equals(ext.getNamespace())) {
				return ext;
			}
		}
		return null;
	}

	public synchronized void addExtension(ExtensionElement extension) {
		extensions.add(extension);
	}

	public abstract String toXml();

	public String toXML() {
		return toXml();
	}

	/**
	 * Writes the id, to and from attributes.
	 */
	protected void appendAttributes(StringBuilder buf) {
		buf.append(" id=\"").append(escape(getPacketId())).append('"');
		if (to != null) {
			buf.append(" to=\"").append(escape(to)).append('"');
		}
		if (from != null) {
			buf.append(" from=\"").append(escape(from)).append('"');
		}
	}

	/**
	 * Writes the extensions and the error.
	 */
	protected synchronized void appendExtensions(StringBuilder buf) {
		for (ExtensionElement ext : extensions) {
			buf.append(ext.toXml());
		}
		if (error != null) {
			buf.append(error.toXml());
		}
	}

	public static String escape(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '&': buf.append("&amp;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&apos;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

	@Override
	public String toString() {
		return toXml();
	}

	/**
	 * The error child of a stanza: its legacy code, its type, its condition and text.
	 */
	public static class Error {
		private final int code;
		private final String type;
		private final String condition;
		private final String message;

		public Error(int code, String type, String condition, String message) {
			this.code = code;
			this.type = type;
			this.condition = condition;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getType() {
			return type;
		}

		public String getCondition() {
			return condition;
		}

		/**
		 * @return the text of the error, else its condition
		 */
		public String getMessage() {
			return message != null ? message : condition;
		}

		public String toXml() {
			StringBuilder buf = new StringBuilder("<error");
			if (code > 0) {
				buf.append(" code=\"").append(code).append('"');
			}
			if (type != null) {
				buf.append(" type=\"").append(escape(type)).append('"');
			}
			buf.append('>');
			if (condition != null) {
				buf.append('<').append(condition).append(" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>");
			}
			if (message != null) {
				buf.append("<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">").append(escape(message)).append("</text>");
			}
			return buf.append("</error>").toString();
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			if (condition != null) {
				buf.append(condition);
			}
			if (code > 0) {
				buf.append('(').append(code).append(')');
			}
			if (message != null) {
				buf.append(' ').append(message);
			}
			return buf.toString().trim();
		}
	}
}
