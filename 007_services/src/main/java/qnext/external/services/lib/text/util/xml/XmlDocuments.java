package qnext.external.services.lib.text.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import qnext.external.services.lib.util.base.xml.XmlUtils;
import qnext.external.services.lib.xml.dom.serial.XmlUtil;

/**
 * Builds the XML documents that the services' web servers answer with (handing on to XmlUtil and
 * XmlUtils).
 */
public final class XmlDocuments {
	private XmlDocuments() {
	}

	/**
	 * The root element, named tag, of a new document.
	 */
	public static Element createRoot(String tag) {
		return XmlUtil.createDocumentRoot(tag);
	}

	/**
	 * Appends a new element named tag to parent and returns it.
	 */
	public static Element addChild(Element parent, String tag) {
		return XmlUtils.addChild(parent, tag);
	}

	/**
	 * The document as XML text.
	 */
	public static String toXml(Document document) {
		return XmlUtil.toXmlString(document);
	}
}
