package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.util.position.PositionException;
import com.zalrelix.eim.util.position.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the element at the parser's start tag, up to its end tag, into a DOM element, so the
 * providers can take what they need from it.
 */
public final class ElementReader {

	private ElementReader() {
	}

	/**
	 * @param parser a parser on a start tag; it is left on the matching end tag
	 */
	public static Element read(XmlParser parser) throws Exception {
		if (parser.getEventType() != XmlParser.START_TAG) {
			throw new PositionException("Start tag expected", parser, null);
		}
		StringBuilder xml = new StringBuilder();
		int depth = 0;
		int event = XmlParser.START_TAG;
		while (true) {
			if (event == XmlParser.START_TAG) {
				depth++;
				xml.append('<').append(parser.getName());
				Set<String> names = new HashSet<String>();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					String name = parser.getAttributeName(i);
					if (!names.add(name)) {
						continue;
					}
					xml.append(' ').append(name).append("=\"").append(Stanza.escape(parser.getAttributeValue(i))).append('"');
				}
				xml.append('>');
			} else if (event == XmlParser.TEXT) {
				xml.append(Stanza.escape(parser.getText()));
			} else if (event == XmlParser.END_TAG) {
				xml.append("</").append(parser.getName()).append('>');
				if (--depth == 0) {
					break;
				}
			} else if (event == XmlParser.END_DOCUMENT) {
				throw new PositionException("End tag expected", parser, null);
			}
			event = parser.next();
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)))
			.getDocumentElement();
	}

	/**
	 * @return the element as XML text
	 */
	public static String toXml(Element e) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(e), new StreamResult(out));
		return out.toString();
	}

	public static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int k = 0; k < nodes.getLength(); k++) {
			if (nodes.item(k) instanceof Element) {
				result.add((Element) nodes.item(k));
			}
		}
		return result;
	}

	/**
	 * @return the text of the first child of this name, or null if there is none
	 */
	public static String childText(Element parent, String name) {
		for (Element child : children(parent)) {
			if (name.equals(child.getNodeName())) {
				return child.getTextContent();
			}
		}
		return null;
	}

	/**
	 * @return the attribute's value, or null when the element does not have it
	 */
	public static String attribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
