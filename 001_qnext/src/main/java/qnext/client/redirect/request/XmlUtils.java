/*
 * Static XML helpers. parseXml builds a DOM Document from a string, with validation off and
 * external entities and external DTD loading disabled. toXmlString writes a Document back without
 * a declaration or indentation. The element getters read the first descendant with a given tag
 * name as text, Integer or Boolean, all through findElement, and return null when no such element
 * exists.
 */
package qnext.client.redirect.request;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils
{
	public static Document parseXml(String xml)
		throws ParserConfigurationException,
			IOException,
			SAXException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// External entities and external DTDs are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// setFeature throws ParserConfigurationException if the factory lacks a feature, and
		// parseXml passes that to its caller.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = null;
		DocumentBuilder db = null;
		db = dbf.newDocumentBuilder();
		InputSource is = new InputSource();
		// A character stream is read as-is, so the encoding named in an XML declaration does not
		// affect decoding.
		is.setCharacterStream(new StringReader(xml));
		document = db.parse(is);
		return document;
	}


	public static String toXmlString(Document document)
	{
		String ret = "";
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			DOMSource source = new DOMSource(document);
			transformer.transform(source, result);
			ret = writer.toString();
			return ret;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}


	public static Element findElement(Element parent, String name)
	{
		int getResLen = 0;
		// The search covers all descendants in document order, not only direct children.
		NodeList getResLst = parent.getElementsByTagName(name);
		if (getResLst == null)
		{
			return null;
		}
		getResLen = getResLst.getLength();

		if (getResLst.getLength() == 0)
		{
			return null;
		}
		return (Element) getResLst.item(0);
	}


	public static String getElementText(Element parent, String name)
	{
		Element elem = findElement(parent, name);
		if (elem == null)
			return null;
		// Only the first child is read. For a such as x, then an element b, then y, this returns
		// "x".
		Node n = elem.getFirstChild();
		if (n == null)
			return null;
		return n.getNodeValue();
	}


	public static Integer getElementInt(Element parent, String name)
	{
		Element elem = findElement(parent, name);
		if (elem == null)
			return null;
		String val = elem.getFirstChild().getNodeValue();
		if (val == null)
			return null;
		// parseInt throws NumberFormatException on text such as " 5" or "abc", because whitespace
		// is not trimmed.
		return Integer.parseInt(val);
	}


	public static Boolean getElementBoolean(Element parent, String name)
	{
		Element elem = findElement(parent, name);
		if (elem == null)
			return null;
		String val = elem.getFirstChild().getNodeValue();
		if (val == null)
			return null;
		// Only "true", ignoring case, gives true; "1" or "yes" gives false.
		return Boolean.parseBoolean(val);
	}
}
