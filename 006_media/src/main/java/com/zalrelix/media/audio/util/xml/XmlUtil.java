package com.zalrelix.media.audio.util.xml;

import com.zalrelix.media.audio.codecs.share.AudioLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Utilities for working with XML
 */
public final class XmlUtil {
	
	/**
	 * Guards the lazy creation of the shared documentBuilderFactory in parseReader. Each parse
	 * then gets its own DocumentBuilder, which is used outside the lock.
	 */
	private static final Object lock = new Object();
	
	// resolves every external entity or DTD to empty content
	private static final EntityResolver NO_EXTERNAL_ENTITIES= new EntityResolver() {
		public InputSource resolveEntity(String aPublicId, String aSystemId) {
			// An empty source makes the parser read nothing for a DOCTYPE or external entity,
			// instead of opening its system id.
			return new InputSource(new StringReader(""));
		}
	};
	
	/**
	 * Write a map's entries to the XML document
	 * @param aParent
	 * @param aMap
	 * @param aContainerName
	 * @param anEntryName
	 * @param aKeyName
	 * @param aValueName
	 * @param aUseAttrs
	 */
	public static final void writeMapEntries(
			Element aParent, 
			Map aMap, 
			String aContainerName, // optional, null for no container
			String anEntryName,
			String aKeyName,
			String aValueName,
			boolean aUseAttrs) {
		// Each map entry becomes one anEntryName element under the container, or under aParent
		// when no container is given. A null aKeyName or aValueName leaves that part out. Any
		// failure is logged and swallowed, and elements appended before it stay in the tree.
		try {
			Document doc= aParent.getOwnerDocument();
			Element baseParent= aParent;
			
			// append the contaier if needed
			if (null != aContainerName) {
				baseParent= doc.createElement(aContainerName);
				aParent.appendChild(baseParent);
			}
			
			// Elements follow the map's own iteration order.
			Set<Map.Entry> entries= aMap.entrySet();
			for (Map.Entry eachEntry : entries) {
				Object val= eachEntry.getValue();
				Element mapElement= doc.createElement(anEntryName);
				
				if (null != aKeyName) {
					if (aUseAttrs) {
						// Concatenating with "" turns a null key into the text "null" rather than
						// throwing.
						mapElement.setAttribute(aKeyName, eachEntry.getKey()+"");
					} else {
						appendElement(doc, mapElement, aKeyName, eachEntry.getKey());
					}
				}
				if (null != aValueName) {
					if (true == aUseAttrs ) {
						mapElement.setAttribute(aValueName, val+"");
					} else {
						// As a child element, a null value gives an empty element.
						appendElement(doc, mapElement, aValueName, val);
					}
				}
				baseParent.appendChild(mapElement);
			}
		} catch(Throwable anyErr) {
			AudioLogger.traceErr("Util", anyErr);
		}
	}
	
	/**
	 * Set the key & values as attributes
	 * @param aParent
	 * @param aMap
	 */
	public static final void setAttributesFromMap(
			Element aParent, 
			Map aMap) {
		// Keys whose string forms are equal overwrite each other, so the later entry in iteration
		// order wins. A failure, such as key text that is not a legal attribute name, ends the
		// loop and keeps the attributes already set.
		try {
			Set<Map.Entry> entries= aMap.entrySet();
			for (Map.Entry eachEntry : entries) {
				Object key= eachEntry.getKey();
				Object value= eachEntry.getValue();
				// is 'null' XML able?
				if (null != key) {
					// A null value is written as the text "null".
					aParent.setAttribute(String.valueOf(key), String.valueOf(value));
				} else {
					AudioLogger.traceWarn("Util", "Cannnot export to XML null key", true);
				}
			}
		} catch(Throwable anyErr) {
			AudioLogger.traceErr("Util", anyErr);
		}
	}

	/**
	 * Append a new element using the specified parent and key/value pair
	 * @param aDoc
	 * @param aParent
	 * @param aName
	 * @param aVal
	 * @return new element
	 */
	public static Element appendElement(Document aDoc, Node aParent, String aName, Object aVal) {
		// A null aDoc falls back to the parent's owner document. A Document has no owner document,
		// so a Document parent needs a non-null aDoc.
		Document doc= aDoc;
		if (null == doc) {
			doc= aParent.getOwnerDocument();
		}
		// The element is attached before its content is written, so an XmlWritable already sees it
		// in the tree.
		Element newElem= doc.createElement(aName);
		aParent.appendChild(newElem);
		
		// A null value leaves the element empty. Any other value that is not an XmlWritable
		// becomes one text node holding its toString().
		if (aVal instanceof XmlWritable ) {
			((XmlWritable) aVal).writeXml(newElem);
		} else if ( null != aVal) {
			Node valNode= doc.createTextNode(aVal.toString());
			newElem.appendChild(valNode);
		}
		
		return newElem;
	}
	
	/**
	 * Create a new child below the parent
	 * @param aParent
	 * @param aName
	 * @return new child element
	 */
	public static final Element addChild(Element aParent, String aName) {
		Element elem= aParent.getOwnerDocument().createElement(aName);
		aParent.appendChild(elem);
		return elem;
	}
	
	/**
	 * Add a new element w/ the specified text value
	 * @param aParent
	 * @param aName
	 * @param aVal
	 * @return new element
	 */
	public static final Element addTextChild(Element aParent, String aName, String aVal) {
		return appendElement(null, aParent, aName, aVal);
	}

	/**
	 * Set the 'value' attribute to the object's string value
	 * @param aParent
	 * @param aVal
	 */
	public static final void setValueAttribute(Element aParent, Object aVal) {
		// An XmlWritable writes into aParent itself, and no value attribute is set.
		if (aVal instanceof XmlWritable ) {
			((XmlWritable) aVal).writeXml(aParent);
		} else if (null != aVal) {
			aParent.setAttribute("value", aVal.toString());
		} else {
			// Null is written as the literal marker, so the attribute is present even for a null
			// value.
			aParent.setAttribute("value", "!null!");
		}
	}

	/**
	 * Add a new child Element w/ the specified value
	 * @param aParent
	 * @param aName
	 * @param aVal
	 * @return added element
	 */
	public static final Element addValueChild(Element aParent, String aName, Object aVal) {
		return appendElement(null, aParent, aName, aVal);
	}
	
	/**
	 * Append the elements for each list entry
	 * @param aParent
	 * @param aList
	 * @param aListName
	 * @param anElementName
	 */
	public static final void appendList(Element aParent, List aList, String aListName, String anElementName) {
		appendIterator(aParent, aList.iterator(), aListName, anElementName);
	}
	
	/**
	 * Append each iterator entry as a new element
	 * @param aParent
	 * @param anIterator
	 * @param aWrapperName
	 * @param anElementName
	 */
	public static final void appendIterator(Element aParent, Iterator anIterator, String aWrapperName, String anElementName) {
		// The wrapper is added even when the iterator is empty, so an empty list still gives an
		// empty wrapper element. The iterator is fully consumed.
		Document doc= aParent.getOwnerDocument();
		Element baseParent= aParent;
		if (null != aWrapperName) {
			baseParent= doc.createElement(aWrapperName);
			aParent.appendChild(baseParent);
		}
		
		while( anIterator.hasNext() ) {
			Object obj= anIterator.next();
			appendElement(doc, baseParent, anElementName, obj);
		}
	}
	
	/**
	 * Add each element by name
	 * @param aParent
	 * @param anEnum
	 * @param aContainerName
	 * @param anEntryName
	 */
	public static final void appendEnumeration(Element aParent, Enumeration anEnum, String aContainerName, String anEntryName) {
		Document doc= aParent.getOwnerDocument();
		Element baseParent= aParent;
		// As in appendIterator, the container exists even for an empty enumeration.
		if (null != aContainerName) {
			Element newElem= doc.createElement(aContainerName);
			baseParent= newElem;
			aParent.appendChild(newElem);
		}
		
		while (anEnum.hasMoreElements()) {
			Object otherObj= anEnum.nextElement();
			
			appendElement(doc, baseParent, anEntryName, otherObj);
		}
	}

	/**
	 * Created on first use and reused by every createDocument call, only to make new empty
	 * documents.
	 */
	private static DocumentBuilder documentBuilder;
	/**
	 * Create a document w/ the specified root element name and return the root
	 * @param aRootName
	 * @return the root element
	 */
	public static final Element createDocument(String aRootName) {
		try {
			if (documentBuilder == null) {
				DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
				documentBuilder= factory.newDocumentBuilder();
			}
			Document doc= documentBuilder.newDocument();
			Element root= doc.createElement(aRootName);
			doc.appendChild(root);
			return root;
		} catch (ParserConfigurationException anyErr) {
			AudioLogger.traceErr("Util", anyErr);
			// Null is returned when no builder can be configured.
			return null;
		}
	}

	/**
	 * Export the document to a string ( w/ indent )
	 * @param aDocument
	 * @return the string formated version of the document
	 */
	public static final String toXmlString(Document aDocument) {
		return toXmlString(aDocument, true);
	}
	
	/**
	 * Export the document to a string
	 * @param aDocument
	 * @param doIndent
	 * @return the string formated version of the document
	 */
	public static final String toXmlString(Document aDocument, boolean doIndent) {
		StringWriter strWriter= new StringWriter();
		StreamResult stream= new StreamResult(strWriter);
		
		// optimize w/ the default transformer
		if (false == transformDocument(aDocument, stream, doIndent)) {
			// fall back to the serializer
			strWriter= new StringWriter();
			// A fresh writer drops whatever the failed transform may have written before the
			// serializer runs.
			stream= new StreamResult(strWriter);
			serializeDocument(aDocument, stream);
		}
		
		return strWriter.getBuffer().toString();
	}

	/**
	 * Write the document to the file.
	 * @param aDocument
	 * @param aFile
	 * @param isIndented
	 */
	public static final void writeFile(Document aDocument, File aFile, boolean isIndented) {
		// If the transform fails, the serializer writes to the same file through a new
		// StreamResult.
		StreamResult stream= new StreamResult(aFile);
		// optimize w/ the default transformer
		if (false == transformDocument(aDocument, stream, isIndented)) {
			// try w/ the Serializer
			Writer fileWriter= null;
			try {
				fileWriter= new OutputStreamWriter(new FileOutputStream(aFile), "UTF-8");
				serializeDocument(aDocument, new StreamResult(fileWriter));
			} catch (IOException anyErr) {
				AudioLogger.traceErr("Util", anyErr);
			} finally {
				if (null != fileWriter) {
					try {
						fileWriter.close();
					} catch (IOException anyErr2) {
						AudioLogger.traceErr("Util", anyErr2);
					}
				}
			}
		}
	}
	
	/**
	 * Write the document to the file.  Indentation applied by default.
	 * @param aDocument
	 * @param aFile
	 */
	public static final void writeFile(Document aDocument, File aFile) {
		writeFile(aDocument, aFile, true);
	}

	/**
	 * Returns false after logging any failure, so callers can fall back to the serializer. A new
	 * factory and transformer are built on each call.
	 */
	private static final boolean transformDocument(Document aDocument, StreamResult aResult, boolean doIndent) {
		try {
			TransformerFactory tFactory= TransformerFactory.newInstance();
			Transformer transformer= tFactory.newTransformer();
			DOMSource source= new DOMSource(aDocument);
			
			if (true == doIndent) {
				transformer.setOutputProperty("indent", "yes");
				// indent 4 spaces
				transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "4");
			} else {
				// Unindented output has no XML declaration. This applies to toXmlString(doc,
				// false) and to every encodeDocument result.
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}

			transformer.transform(source, aResult);
			return true;
		} catch (Throwable anyErr) {
			AudioLogger.traceErr("Util", anyErr);
			// This logs the document object's toString(), not its serialized content.
			AudioLogger.traceWarn("Util", "Doc: \n" + aDocument.toString(), false);
			return false;
		}
	}

	/**
	 * The fallback output is always unindented, whatever indentation the caller asked for.
	 */
	private static final boolean serializeDocument(Document aDocument, StreamResult aResult) {
		try {
			XmlSerializer serializer= new XmlSerializer(false);
			serializer.setWriter(aResult.getWriter());
			serializer.setIndenting(false);
			serializer.serialize(aDocument);
			return true;
		} catch (Exception anyErr) {
			AudioLogger.traceErr("Util", anyErr);
			return false;
		}
	}

	/**
	 * Write a new XML to the specified file
	 * @param aNodeName
	 * @param aFile
	 * @param aWriter
	 */
	public static final void writeXmlFile(
			String aNodeName, 
			File aFile, 
			XmlWritable aWriter) {
		Element p= createDocument(aNodeName);
		aWriter.writeXml(p);
		Document doc= p.getOwnerDocument();

		writeFile(doc, aFile);
	}

	/**
	 * Write the contents of the writer to a new XML document
	 * @param aRootName
	 * @param aWriter
	 * @return bytes of a utf-8 encoded XML string
	 */
	public static final byte[] buildXmlBytes(
			String aRootName,
			XmlWritable aWriter) {
		Element root= createDocument(aRootName);
		aWriter.writeXml(root);

		Document doc= root.getOwnerDocument();
		return toUtf8Bytes(doc);
	}

	/**
	 * Serialize the document to UTF-8 bytes
	 * @param aDocument
	 * @return UTF-8 encoded XML
	 */
	public static final byte[] toUtf8Bytes(Document aDocument) {
		return encodeDocument(aDocument, "UTF-8");
	}

	/**
	 * A null encoding uses the platform default charset. Null is returned only for an unsupported
	 * encoding name. No XML declaration is written, so the encoding is not recorded inside the
	 * bytes.
	 */
	public static final byte[] encodeDocument(Document aDoc, String anEncoding) {
		ByteArrayOutputStream bos= new ByteArrayOutputStream();
		try {
			OutputStreamWriter writer;
			if (null != anEncoding) {
				writer= new OutputStreamWriter(bos, anEncoding);
			} else {
				writer= new OutputStreamWriter(bos);
			}
			// try w/ the default formatter
			if (false == transformDocument(aDoc, new StreamResult(writer), false)) {
				// fall back to the serializer
				bos.reset();
				if (null != anEncoding) {
					writer= new OutputStreamWriter(bos, anEncoding);
				} else {
					writer= new OutputStreamWriter(bos);
				}
				serializeDocument(aDoc, new StreamResult(writer));
			}
			
			return bos.toByteArray();
		} catch (UnsupportedEncodingException anyErr) {
			AudioLogger.traceErr("Util", anyErr);
			return null;
		}
	}

	/**
	 * Parse the string formatted in UTF-8 into a new XML document
	 * @param aXmlBytes in utf-8
	 * @return the document, or null on an error
	 */
	public static Document parseBytes(byte[] aXmlBytes) {
		return parseBytes(aXmlBytes, "UTF-8");
	}
	
	/**
	 * Parse the string formatted in the specified encoding into a new XML document
	 * @param aXmlBytes
	 * @param anEncoding
	 * @return the document, or null on an error
	 */
	public static Document parseBytes(byte[] aXmlBytes, String anEncoding) {
		// An empty array gives null without parsing. The bytes are decoded with anEncoding before
		// parsing, so any encoding named inside the XML does not pick the charset.
		if (0 == aXmlBytes.length) return null;
		
		try {
			ByteArrayInputStream bis= new ByteArrayInputStream(aXmlBytes);
			Reader reader= new InputStreamReader(bis, anEncoding);
			return parseReader(reader);
		} catch (UnsupportedEncodingException anyErr) {
			AudioLogger.traceErr("Util", anyErr);
			return null;
		}
	}
	
	/**
	 * Build an XML document from the contents of the File ( using a File-based parser )
	 * @param aFile
	 * @return document or null on error
	 */
	public static Document parseFile(File aFile) {
		// A new factory is built per call here, unlike the shared one in parseReader. External
		// entities still resolve to empty content.
		DocumentBuilderFactory documentBuilderFactory= DocumentBuilderFactory.newInstance();
		DocumentBuilder builder= null;
		try {
			builder= documentBuilderFactory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			return builder.parse(aFile);
		} catch (Throwable anyErr) {
			AudioLogger.traceErr("Util", anyErr);
			return null;
		}
	}
	
	/**
	 * Parse a string as XML, return the new document
	 * @param aString must be an XML document
	 * @return the document, or null if unable to parse
	 */
	public static Document parseString(String aString) {
		// An empty string gives null without parsing.
		if (0 == aString.length()) return null;
			
		return parseReader(new StringReader(aString));
	}

	private static DocumentBuilderFactory documentBuilderFactory;
	
	/**
	 * Parse a reader into a new XML document
	 * @param aReader stream that contains XML
	 * @return document, or null on error
	 */
	public static Document parseReader(Reader aReader) {
		// The reader is always closed, whether the parse succeeds or fails, so callers cannot
		// reuse it.
		InputSource is= new InputSource(aReader);
		DocumentBuilder builder= null;
		try {
			synchronized (lock) {
				if (null == documentBuilderFactory) {
					documentBuilderFactory= DocumentBuilderFactory.newInstance();
				}
				builder= documentBuilderFactory.newDocumentBuilder();
			}
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			return builder.parse(is);
		} catch (Throwable anyErr) {
			AudioLogger.traceErr("Util", anyErr);
			// This logs the reader object itself, not the text it held.
			AudioLogger.traceWarn("Util", String.valueOf(aReader), false);
			return null;
		} finally {
			try {
				aReader.close();
			} catch (Exception anyErr2) {
				AudioLogger.traceErr("Util", anyErr2);
			}
		}
	}

	/**
	 * Parse the attribute as a boolean
	 * @param aMap of attribute key-value pairs
	 * @param aName the attribute key
	 * @param aDefault value
	 * @return boolean value of the attribute
	 */
	public static final boolean getBooleanAttribute(NamedNodeMap aMap, String aName, boolean aDefault) {
		// An absent attribute, or one with no value, yields the default.
		return parseBoolean(getAttribute(aMap, aName, null), aDefault);
	}
	/**
	 * Parse the attribute as an long
	 * @param aMap of attribute key-value pairs
	 * @param aName the attribute key
	 * @param aDefault value
	 * @return long value of the attribute
	 */
	public static final long getLongAttribute(NamedNodeMap aMap, String aName, long aDefault) {
		return parseLong(getAttribute(aMap, aName, null), aDefault);
	}
	/**
	 * Parse the attribute as an int
	 * @param aMap of attribute key-value pairs
	 * @param aName the attribute key
	 * @param aDefault value
	 * @return int value of the attribute
	 */
	public static final int getIntAttribute(NamedNodeMap aMap, String aName, int aDefault) {
		return parseInt(getAttribute(aMap, aName, null), aDefault);
	}
	
	/**
	 * Parse a boolean
	 * @param aText
	 * @param aDefault value to return if invalid text is specified
	 * @return value parsed from text, and default when unable
	 */
	public static final boolean parseBoolean(String aText, boolean aDefault) {
		// Only "true" or "false" in any letter case is accepted. For example "TRUE" gives true,
		// but "1", "yes" or " true" give the default.
		if (null == aText) return aDefault;
		
		if ( 0 == aText.compareToIgnoreCase("true")) return true;
		if ( 0 == aText.compareToIgnoreCase("false")) return false;
		return aDefault;
	}
	
	/**
	 * Parse a integer
	 * @param aText
	 * @param aDefault value to return if invalid text is specified
	 * @return value parsed from text, and default when unable
	 */
	public static final int parseInt(String aText, int aDefault) {
		if (null != aText) {
			try {
				// No trimming is done and overflow is rejected. "42 " and "2147483648" both give
				// the default, with a warning logged.
				return Integer.parseInt(aText);
			} catch (NumberFormatException anyErr) {
				AudioLogger.traceWarn("Util", anyErr);
			}
		}
		return aDefault;
	}
	
	/**
	 * Parse a long
	 * @param aText
	 * @param aDefault value to return if invalid text is specified
	 * @return value parsed from text, and default when unable
	 */
	public static final long parseLong(String aText, long aDefault) {
		if (null != aText) {
			try {
				return Long.parseLong(aText);
			} catch (NumberFormatException anyErr) {
				// Unlike parseInt and parseDouble, a bad long is logged as an error.
				AudioLogger.traceErr("Util", anyErr);
			}
		}
		return aDefault;
	}

	/**
	 * Parse a double
	 * @param aText
	 * @param aDefault
	 * @return parsed double, or the default value
	 */
	public static double parseDouble(String aText, double aDefault) {
		double result= aDefault;
		if (null != aText) {
			try {
				// Surrounding whitespace and forms like "1e3" (giving 1000.0) are accepted here.
				result= Double.parseDouble(aText);
			} catch (NumberFormatException anyErr) {
				AudioLogger.traceWarn("Util", anyErr);
			}
		}
		return result;
	}
	
	/**
	 * Retrieve the attribute's text value.  Returns the default if the attribute does not exist.
	 * @param aMap of key-value attributes
	 * @param aName the attribute key
	 * @param aDefault value to return if the attribute or its value is missing
	 * @return text value of the attribute, or default value if not found
	 */
	public static final String getAttribute(NamedNodeMap aMap, String aName, String aDefault) {
		// The attribute name must match exactly, including case, unlike getChildByName.
		Node item= aMap.getNamedItem(aName);
		
		if (null != item) {
			String val= item.getNodeValue();
			if (null != val) return val;
		}
		return aDefault;
	}
	
	/**
	 * Create a tree from the XML document
	 * @param aNode the DOM node
	 * @return tree node
	 */
	public static DefaultMutableTreeNode toTreeNode(Node aNode) {
		return toTreeNode(aNode, false);
	}
	/**
	 * Create a tree from the XML document
	 * @param aNode the DOM node
	 * @param doEditable ( true/false )
	 * @return tree node
	 */
	public static DefaultMutableTreeNode toTreeNode(Node aNode, boolean doEditable) {
		return buildTree(null, aNode, doEditable);
	}

	/**
	 * In read-only mode each tree node holds the DOM node's name as a string. In editable mode it
	 * wraps the DOM Node itself in a DomTreeNode.
	 */
	private static DefaultMutableTreeNode buildTree(DefaultMutableTreeNode aParent, Node aNode, boolean doEditable) {
		if (aNode == null) {
			AudioLogger.traceWarn("Util", "Invalid parameter(s)", true);
			return null;
		}
		
		DefaultMutableTreeNode item= null;
		if (doEditable) {
			item= new DomTreeNode(aNode);
		} else {
			item= new DefaultMutableTreeNode(aNode.getNodeName());
		}
		
		if (null != aParent) {
			aParent.add(item);
		}
		
		NamedNodeMap attributes= aNode.getAttributes(); 
		if (attributes != null) {
			for(int i= 0; i < attributes.getLength(); i++) {
				try {
					Node attrItem= attributes.item(i);
					String attrName= attrItem.getNodeName();
					String attrVal= attrItem.getNodeValue();
					// A "tag" or "name" attribute, matched ignoring case, replaces the node's
					// label. Every other attribute becomes a "name = value" leaf.
					if (attrName.equalsIgnoreCase("tag") || 
							attrName.equalsIgnoreCase("name")) {
						item.setUserObject(attrVal);
					} else {
						item.add(new DefaultMutableTreeNode(attrName + " = " + attrVal));
					}
				} catch(DOMException anyErr) {
					AudioLogger.traceWarn("Util", anyErr);
				}
			}			
		}
		
		NodeList children= aNode.getChildNodes();
		if (children != null) {
			for(int i= 0; i< children.getLength(); i++) {
				Node child= children.item(i);

				try {
					// Non-element children such as text and comments become leaves. In read-only
					// mode their text is trimmed and whitespace-only text is dropped. In editable
					// mode every one is kept.
					if (child.getNodeType() != aNode.ELEMENT_NODE) {
						DefaultMutableTreeNode textItem= null;
						if (false == doEditable) {
							String val= child.getNodeValue();
							if (null != val && val.trim().length() > 0) textItem= new DefaultMutableTreeNode(val.trim());
						} else {
							textItem= new DomTreeNode(child);
						}
						if (null != textItem) {
							item.add(textItem);
						}
					} else {
						buildTree(item, child, doEditable);
					}
				} catch(DOMException anyErr) {
					AudioLogger.traceWarn("Util", anyErr);
				}
			}
		}
		return item;
	}
	
	/**
	 * Simple Tree implementation of DOM node which allows replacing the DOM user object
	 */
	public static class DomTreeNode extends DefaultMutableTreeNode {
		/**
		 * The user object is always a DOM Node.
		 */
		public DomTreeNode(Node aNode) {
			super(aNode);
		}

		@Override
		public void setUserObject(Object aObj) {
			// A Node replaces the wrapped node. Any other value is written as text into the
			// wrapped node, which must be a text node, and the value must be a String.
			if (aObj instanceof Node) {
				super.setUserObject(aObj);
			} else {
				Node node= (Node) getUserObject();
				if (node.getNodeType() != node.TEXT_NODE) {
					throw new IllegalArgumentException("Cannot change node with type: " + node.getNodeType());
				}
				node.setNodeValue((String) aObj);
			}
		}
		
		@Override
		public String toString() {
			// Text nodes show their content, and all other nodes show their node name.
			Node node= (Node) userObject;
			if (node.getNodeType() == node.TEXT_NODE) {
				return node.getNodeValue();
			}
			return node.getNodeName();
		}
	}

	/**
	 * Retrieve the first child element (if any) whose name matches, ignoring case
	 * @param aNode
	 * @param aName
	 * @return the child node with the specified name, or null
	 */
	public static final Node getChildByName(Node aNode, String aName) {
		// Only direct children are searched, in document order, with names compared ignoring case.
		// The first match wins.
		NodeList children= aNode.getChildNodes();
		for (int i= 0; i < children.getLength(); i++) {
			Node child= children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && 
				child.getNodeName().equalsIgnoreCase(aName)) {
				return child;
			}
		}
		return null;
	}
	
	/**
	 * Apply the specified handler to each child matching the child name which is found beneath the element
	 * @param anElement
	 * @param aParentName
	 * @param aChildName
	 * @param anAction
	 */
	public static final void forEachChildNamed(Element anElement, String aParentName, String aChildName, ElementHandler anAction) {
		try {
			NodeList children= anElement.getChildNodes();
			// Only direct children are visited. A failing handler is logged, and the loop moves on
			// to the next child.
			for (int i=0; i<children.getLength(); i++) {
				try {
					Node item= children.item(i);
					if (item.getNodeType() == Node.ELEMENT_NODE &&
						aChildName.equalsIgnoreCase(item.getNodeName())) {
						anAction.handle((Element) item);
					}
				} catch (Throwable anyErr) {
					AudioLogger.traceErr("Util", anyErr);
				}
			}
		} catch (Throwable anyErr) {
			AudioLogger.traceWarn("Util", anyErr);
		}
	}

	/**
	 * Retrieve the text value of the Node's first child (if it is a text node)
	 * @param aParentNode which may contain a text node
	 * @param aDefault
	 * @return the child's text, or the default value if it doesn't have one
	 */
	public static String getTextValue(Node aParentNode, String aDefault) {
		// Only the first child is checked. A leading comment or a CDATA section gives the default;
		// for example "<a><!--c-->5</a>" yields aDefault. Text split across several nodes returns
		// only its first piece.
		if (null != aParentNode) {
			Node firstChild= aParentNode.getFirstChild();
			if (null != firstChild &&
				firstChild.getNodeType() == Node.TEXT_NODE) {
				return firstChild.getNodeValue();
			}
		}
		return aDefault;
	}

	/**
	 * Retrieve the parent's text value as a boolean (if any)
	 * @param aParent which may contain a text node
	 * @param aDefault
	 * @return the leaf's boolean, or the default value if it doesn't have one
	 */
	public static boolean getBooleanValue(Node aParent, boolean aDefault) {
		return parseBoolean(getTextValue(aParent, null), aDefault);
	}
	
	/**
	 * Retrieve the parent's text value as an int (if any)
	 * @param aParent which may contain a text node
	 * @param aDefault
	 * @return the leaf's int, or the default value if it doesn't have one
	 */
	public static int getIntValue(Node aParent, int aDefault) {
		return parseInt(getTextValue(aParent, null), aDefault);
	}
	
	/**
	 * Retrieve the parent's text value as a long (if any)
	 * @param aParent which may contain a text node
	 * @param aDefault
	 * @return the leaf's long, or the default value if it doesn't have one
	 */
	public static long getLongValue(Node aParent, long aDefault) {
		return parseLong(getTextValue(aParent, null), aDefault);
	}
}
