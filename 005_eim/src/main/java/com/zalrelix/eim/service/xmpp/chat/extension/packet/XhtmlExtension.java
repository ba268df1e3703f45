package com.zalrelix.eim.service.xmpp.chat.extension.packet;

import com.zalrelix.eim.service.xmpp.error.ExtensionElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The XHTML-IM form of a message (http://jabber.org/protocol/xhtml-im): one or more XHTML bodies.
 */
public class XhtmlExtension implements ExtensionElement {
	public static final String NAMESPACE = "http://jabber.org/protocol/xhtml-im";
	private static final String XHTML = "http://www.w3.org/1999/xhtml";

	private final List<String> bodies = new ArrayList<String>();

	public String getElementName() {
		return "html";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	/**
	 * Sets the one body of the extension: a body element as is, other markup is put in one.
	 */
	public synchronized void setBody(String body) {
		bodies.clear();
		addBody(body);
	}

	public synchronized void addBody(String body) {
		if (body == null) {
			return;
		}
		String trimmed = body.trim();
		bodies.add(trimmed.startsWith("<body") ? trimmed : "<body xmlns=\"" + XHTML + "\">" + body + "</body>");
	}

	/**
	 * @return the body elements, as XML text
	 */
	public synchronized Iterator<String> getBodies() {
		return new ArrayList<String>(bodies).iterator();
	}

	public synchronized String toXml() {
		StringBuilder buf = new StringBuilder("<html xmlns=\"").append(NAMESPACE).append("\">");
		for (String body : bodies) {
			buf.append(body);
		}
		return buf.append("</html>").toString();
	}
}
