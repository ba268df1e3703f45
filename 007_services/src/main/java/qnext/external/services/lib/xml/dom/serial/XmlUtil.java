package qnext.external.services.lib.xml.dom.serial;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * DOM helpers: new documents, parsing and printing.
 */
public class XmlUtil {
	private static DocumentBuilder newBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/**
	 * The root element, named tag, of a new empty document.
	 */
	public static Element createDocumentRoot(String tag) {
		try {
			Document document = newBuilder().newDocument();
			Element root = document.createElement(tag);
			document.appendChild(root);
			return root;
		} catch (Exception e) {
			throw new IllegalStateException("No XML document builder: " + e);
		}
	}

	/**
	 * The document as XML text, without the XML declaration.
	 */
	public static String toXmlString(Document document) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot print XML: " + e);
		}
	}

	/**
	 * The document of an XML text, or null when the text is not well-formed XML.
	 */
	public static Document parseDocument(String text) {
		try {
			return newBuilder().parse(new InputSource(new StringReader(text)));
		} catch (Exception e) {
			return null;
		}
	}
}
