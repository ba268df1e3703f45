package com.zalrelix.eim.service.xmpp.error;

/**
 * An info/query stanza. Subclasses write their child element in getChildElementXML; a parsed iq
 * that no provider knows keeps its child element as read.
 */
public class IQ extends Stanza {

	/**
	 * The type attribute of an iq.
	 */
	public static class IQType {
		public static final IQType GET = new IQType("get");
		public static final IQType SET = new IQType("set");
		public static final IQType RESULT = new IQType("result");
		public static final IQType ERROR = new IQType("error");

		private final String value;

		private IQType(String value) {
			this.value = value;
		}

		/**
		 * @return the type of this name, ignoring case, or null
		 */
		public static IQType fromString(String type) {
			if (type == null) {
				return null;
			}
			type = type.toLowerCase();
			if (GET.value.equals(type)) return GET;
			if (SET.value.equals(type)) return SET;
			if (RESULT.value.equals(type)) return RESULT;
			if (ERROR.value.equals(type)) return ERROR;
			return null;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private IQType type = IQType.GET;
	private String childElementXml = null;

	public IQType getType() {
		return type;
	}

	/**
	 * A null type stands for get.
	 */
	public void setType(IQType type) {
		this.type = (type == null ? IQType.GET : type);
	}

	/**
	 * @return the address the server sent this iq to, which after a login is the full JID of the user
	 */
	public String getJid() {
		return getTo();
	}

	public String getErrorText() {
		return getError() == null ? null : getError().getMessage();
	}

	/**
	 * @return the XML of the child element, or null for none
	 */
	public String getChildElementXML() {
		return childElementXml;
	}

	public void setChildElementXML(String xml) {
		this.childElementXml = xml;
	}

	@Override
	public String toXml() {
		StringBuilder buf = new StringBuilder("<iq");
		appendAttributes(buf);
		buf.append(" type=\"").append(type).append("\">");
		String child = getChildElementXML();
		if (child != null) {
			buf.append(child);
		}
		appendExtensions(buf);
		return buf.append("</iq>").toString();
	}
}
