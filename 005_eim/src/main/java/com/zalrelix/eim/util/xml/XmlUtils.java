/*
 * Static helpers for parsing XML from readers, strings and UTF-8 files into DOM documents, for
 * building new documents, for serializing them to strings or UTF-8 files, and for searching
 * element trees by tag name, attribute value or path. Every parse and new document goes through
 * createBuilder, which lazily creates one shared DocumentBuilderFactory under a lock, with
 * external entities and external DTD loading switched off, and hands out a fresh builder per call.
 * Serializing goes through transform, which lazily creates a shared TransformerFactory under a
 * second lock and applies the flag bits. The tree searches compare node names with equals.
 */
package com.zalrelix.eim.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;

public final class XmlUtils
{

	/**
	 * Guards the lazy creation and use of documentBuilderFactory.
	 */
	private static final Object builderLock = new Object();

	/**
	 * Created on the first createBuilder call and reused afterwards; read and written only inside
	 * builderLock.
	 */
	private static DocumentBuilderFactory documentBuilderFactory;

	private static TransformerFactory transformerFactory = null;

	/**
	 * Guards the lazy creation and use of transformerFactory, separately from the builder lock.
	 */
	private static final Object transformerLock = new Object();

	public static Document parseReader(Reader reader) throws IOException,
	SAXException
	{
		InputSource in = new InputSource(reader);
		DocumentBuilder builder = createBuilder();
		return builder.parse(in);
	}

	private static DocumentBuilder createBuilder() throws SAXException
	{
		try
		{
			// newDocumentBuilder is also called inside the lock, so the shared factory is never
			// used by two threads at once; each caller gets its own builder.
			synchronized (builderLock)
			{
				if (null == documentBuilderFactory)
				{
					documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
					// keep external entities and DTDs from being resolved while parsing
					disableFeature(documentBuilderFactory,
					"http://xml.org/sax/features/external-general-entities");
					disableFeature(documentBuilderFactory,
					"http://xml.org/sax/features/external-parameter-entities");
					disableFeature(documentBuilderFactory,
					"http://apache.org/xml/features/nonvalidating/load-external-dtd");
				}
				return documentBuilderFactory.newDocumentBuilder();
			}
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
	}

	/**
	 * A parser that does not know a feature throws ParserConfigurationException; it is swallowed
	 * so parsing still works, with that feature left at the parser's default.
	 */
	private static void disableFeature(DocumentBuilderFactory factory,
	String feature)
	{
		try
		{
			factory.setFeature(feature, false);
		}
		catch (ParserConfigurationException e)
		{
			// feature not supported by this parser
		}
	}

	public static Document parseString(String xml) throws SAXException
	{
		// An empty string is rejected with a SAXException before parsing; a null string fails here
		// with a NullPointerException.
		if (xml.length() == 0)
		{
			throw new SAXException("XML is empty");
		}
		Reader reader = new StringReader(xml);
		try
		{
			return parseReader(reader);
		}
		catch (IOException e)
		{
			// A StringReader does no real I/O, so any IOException is rethrown as a SAXException to
			// keep the signature narrow.
			throw new SAXException(e);
		}
	}

    /**
     * Loads the given XML file, 
     * encoded with UTF-8,
     * into an instance of {@link Document}.
     * 
     * @param file the XML file to parse
     */
	public static Document parseFile(File file) throws IOException,
	SAXException
	{
		FileInputStream input = null;
		try
		{
			input = new FileInputStream(file);
			final InputStreamReader reader = new InputStreamReader(input, "UTF-8");
			return parseReader(reader);
		}
		finally
		{
			// A close failure is logged rather than thrown, so it cannot replace the returned
			// document or a parse exception already in flight.
			if (null != input)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					EIMLogger.getInstance().traceErrError(LogModule.GLOBAL, e);
				}
			}
		}
	}

	/**
	 * Search for a named attribute and return the value or the default if the
	 * attribute does not exist.
	 */
	public static String getAttribute(NamedNodeMap attributes, String name,
	String nill)
	{
		// The default is returned both when the attribute is absent and when its node has no
		// value.
		Node temp = attributes.getNamedItem(name);
		if (null == temp)
		{
			return nill;
		}
		String result = temp.getNodeValue();
		if (null == result)
		{
			return nill;
		}
		return result;
	}

	/**
	 * Creates a new {@link Document}.
	 */
	public static Document newDocument() throws SAXException
	{
		return createBuilder().newDocument();
	}

	/**
	 * Creates a new {@link Document} with the given root {@link Element}.
	 * 
	 * @param tag
	 *            the local/qualified name of the root element
	 * @return the root element
	 */
	public static Element createRootElement(String tag) throws SAXException
	{
		// The new document can be reached from the returned root through getOwnerDocument.
		Document doc = newDocument();
		Element root = doc.createElement(tag);
		doc.appendChild(root);
		return root;
	}

	public static Element appendElement(Node parent, String tag)
	{
		Document doc = parent.getOwnerDocument();
		// The element is created in the parent's owner document and appended after any existing
		// children.
		Element result = doc.createElement(tag);
		parent.appendChild(result);
		return result;
	}

	public static Text appendTextElement(Node parent, String tag, String value)
	{
		// Returns the new text node, not the element that wraps it.
		if (null == value)
		{
			throw new NullPointerException("value");
		}
		Element e = appendElement(parent, tag);
		Text t = parent.getOwnerDocument().createTextNode(value);
		e.appendChild(t);
		return t;
	}

	/**
	 * Bit flags meant to be combined with OR, e.g. FLAG_INDENT | FLAG_XML_DECLARATION gives 3 and
	 * asks for both.
	 */
	public static final int FLAG_INDENT = 0x01;

	public static final int FLAG_XML_DECLARATION = 0x02;

	public static String documentToString(Document doc, int flags)
	throws TransformerException
	{
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		transform(doc, result, flags);
		return writer.getBuffer().toString();
	}

	public static void writeDocument(Document doc, int flags, File file)
	throws TransformerException, IOException
	{
		FileOutputStream osw = null;
		try
		{
			osw = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(osw, "UTF-8");
			StreamResult result = new StreamResult(writer);
			transform(doc, result, flags);
			// The OutputStreamWriter buffers encoded characters, and only the underlying stream is
			// closed below, so without this flush the tail of the document could be lost.
			writer.flush();
		}
		finally
		{
			if (null != osw)
			{
				try
				{
					osw.close();
				}
				catch (IOException e)
				{
					// ignore
				}
			}
		}
	}

	private static void transform(Document doc, StreamResult result, int flags)
	throws TransformerException
	{
		if (null == doc)
		{
			throw new NullPointerException("doc");
		}
		// A new Transformer is made for each call, so the output properties set below never carry
		// over to another call.
		final Transformer transformer;
		synchronized (transformerLock)
		{
			if (null == transformerFactory)
			{
				transformerFactory = TransformerFactory.newInstance();
			}
			transformer = transformerFactory.newTransformer();
		}
		DOMSource source = new DOMSource(doc);

		// Tracing the flags: 1 gives 4-space indentation with no declaration, 2 gives a
		// declaration with no indentation, and 0 omits the declaration and leaves indentation at
		// the transformer's default.
		if (0 != (flags & FLAG_INDENT))
		{
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The indent width uses the extension key in the xml.apache.org namespace, since the
			// standard OutputKeys only switch indentation on.
			transformer.setOutputProperty(
			"{http://xml.apache.org/xslt}indent-amount", "4");
		}
		if (0 == (flags & FLAG_XML_DECLARATION))
		{
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
			"yes");
		}

		transformer.transform(source, result);
	}

	/**
	 * Depth-first, in document order: each element is checked before its descendants, and a
	 * matching element is still searched, so nested matches are all returned. The attribute value
	 * must equal attrContentsPart exactly; no substring match is done.
	 */
	public static List<? extends Node> findAllByAttribute(Element parent, String tagName,
	String attrName, String attrContentsPart)
	{
		List<Node> result = new ArrayList<Node>();
		NodeList children = parent.getChildNodes();
		int l = children.getLength();
		for (int i = 0; i < l; i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				// take care of tag and attribute first.
				if (child.getNodeName().equals(tagName))
				{
					String value = ((Element) child).getAttribute(attrName);
					if (value != null && value.equals(attrContentsPart))
					{
						result.add(child);
					}
				}
				// check children
				List<? extends Node> resultChildren = findAllByAttribute(
				(Element) child, tagName, attrName, attrContentsPart);
				if (resultChildren != null)
				{
					result.addAll(resultChildren);
				}
			}
		}
		return result;
	}

	/**
	 * Same walk and exact-equality test as findAllByAttribute, but it stops at the first match in
	 * document order and returns null when nothing matches.
	 */
	public static Element findFirstByAttribute(Element parent, String tagName,
	String attrName, String attrContentsPart)
	{
		NodeList children = parent.getChildNodes();
		int l = children.getLength();
		for (int i = 0; i < l; i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				// take care of tag and attribute first.
				if (child.getNodeName().equals(tagName))
				{
					String value = ((Element) child).getAttribute(attrName);
					if (value != null && value.equals(attrContentsPart))
					{
						return (Element) child;
					}
				}
				// check children
				Element resultChildren = findFirstByAttribute((Element) child,
				tagName, attrName, attrContentsPart);
				if (resultChildren != null)
				{
					return resultChildren;
				}
			}
		}
		return null;
	}

	/**
	 * Returns only the data of the first non-blank text child, not the concatenation of all text
	 * children; null when there is none.
	 */
	public static String getElementText(Element element)
	{
		Text textNode = getTextNode(element);
		if (textNode == null)
		{
			return null;
		}
		return textNode.getData();
	}

	/**
	 * Returns the first child of the given {@link Element} which is a
	 * {@link Text} node and contains meaningful data.
	 * 
	 * @return the first child of the given {@link Element} which is a
	 *         {@link Text} node and contains meaningful data.
	 */
	public static Text getTextNode(Element element)
	{
		// Only nodes of type TEXT_NODE qualify, so a CDATA section is never returned here because
		// its node type is different.
		return (Text) getChildOfType(element, Node.TEXT_NODE);
	}

	/**
	 * Returns the first child exhibiting the given node type.
	 * 
	 * @return the first matching child, or null if there is none
	 */
	public static Node getChildOfType(Element element, short childType)
	{
		if (element == null)
		{
			return null;
		}

		Node result = null;

		NodeList children = element.getChildNodes();
		if (children == null || children.getLength() < 1)
		{
			return null;
		}

		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			short currentType = child.getNodeType();
			if (currentType == childType)
			{
				// Blank text is skipped: for children "\n  " then "abc", a TEXT_NODE request
				// passes the whitespace node and returns the "abc" node. Nodes of other types are
				// accepted on their first match.
				if (currentType == Node.TEXT_NODE
				|| currentType == Node.CDATA_SECTION_NODE)
				{
					// The cast holds for CDATA sections too, because CDATASection extends Text.
					String s = ((Text) child).getData();
					if (s == null || s.trim().length() < 1)
					{
						continue; // whitespace text node
					}
				}
				result = child;
				break;
			}
		}
		return result;
	}

	/**
	 * Looks only at direct children and returns the first element whose name equals tagName, or
	 * null.
	 */
	public static Element getChildElement(Element parent, String tagName)
	{
		if (parent == null || tagName == null)
		{
			throw new NullPointerException(
			"Parent or tagname were null! parent = " + parent
			+ "; tagName = " + tagName);
		}
		// Loop through nodes and find name.
		NodeList children = parent.getChildNodes();
		int l = children.getLength();
		for (int i = 0; i < l; i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE
			&& child.getNodeName().equals(tagName))
			{
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * An empty path returns the parent itself. At each level only the first child with the
	 * matching name is followed, with no backtracking: for path {"a", "b"}, if the first <a> has
	 * no <b> child, the result is null even when a later <a> has one.
	 */
	public static Element getChildElementByPath(Element parent, String[] path)
	{
		if (parent == null || path == null)
		{
			throw new NullPointerException(
			"Parent or tagname were null! parent = " + parent
			+ "; tagName = ");
		}
		if (path.length == 0)
		{
			return parent;
		}

		// Loop through nodes and find name.
		NodeList children = parent.getChildNodes();
		int l = children.getLength();
		for (int i = 0; i < l; i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE
			&& child.getNodeName().equals(path[0]))
			{
				// Drops the first path segment: {"a", "b"} becomes {"b"} for the recursive call.
				String[] shorterPath = new String[path.length - 1];
				System.arraycopy(path, 1, shorterPath, 0, shorterPath.length);
				return getChildElementByPath((Element) child, shorterPath);
			}
		}
		return null;
	}

	/**
	 * Unlike getChildElementByPath, this follows every matching child at each level and gathers
	 * all the leaf elements in document order. An empty path yields a one-element list holding the
	 * parent.
	 */
	public static List<Element> getChildElementsByPath(Element parent,
	String[] path)
	{
		if (parent == null || path == null)
		{
			throw new NullPointerException(
			"Parent or tagname were null! parent = " + parent
			+ "; tagName = " + Arrays.toString(path));
		}
		List<Element> result = new ArrayList<Element>();
		if (path.length == 0)
		{
			result.add(parent);
			return result;
		}
		// Loop through nodes and find name.
		NodeList children = parent.getChildNodes();
		int l = children.getLength();
		for (int i = 0; i < l; i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE
			&& child.getNodeName().equals(path[0]))
			{
				String[] shorterPath = new String[path.length - 1];
				System.arraycopy(path, 1, shorterPath, 0, shorterPath.length);
				List<Element> tempResult = getChildElementsByPath((Element) child,
				shorterPath);
				result.addAll(tempResult);
			}
		}
		return result;
	}

	/**
	 * Collects only direct child elements with exactly this name, in document order; the list is
	 * empty when none match.
	 */
	public static List<Node> getChildElements(Element parent, String tagName)
	{
		if (parent == null || tagName == null)
		{
			throw new NullPointerException(
			"Parent or tagname were null! parent = " + parent
			+ "; tagName = " + tagName);
		}
		// Loop through nodes and find name.
		List<Node> result = new ArrayList<Node>();
		NodeList children = parent.getChildNodes();
		int l = children.getLength();
		for (int i = 0; i < l; i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE
			&& child.getNodeName().equals(tagName))
			{
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * The private constructor keeps this holder of static methods from being instantiated.
	 */
	private XmlUtils()
	{
		super();
	}
}
