/*
 * Interface for writing XML as SAX-style events. Calls open and close a document and its elements,
 * and character data goes between them. Settings for the XML declaration and for indentation are
 * also part of it.
 */
package com.zalrelix.commonutil.codec.xml;

import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes XML to a Writer as a stream of SAX-like events.
 * 
 * @see XmlSaxUtil#createWriter(Writer)
 */
public interface IXmlWriter {

	void setOmitDeclaration(boolean bYes);

	boolean getOmitDeclaration();

	void setCountIndent(int countIndent);

	int getCountIndent();

	Writer getWriter();

	void startDocument() throws SAXException;

	void endDocument() throws SAXException;

	/**
	 * The shorter overloads leave out the namespace URI, the local name or the attributes.
	 */
	void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException;

	void startElement(String namespaceURI, String localName, String qName) throws SAXException;

	void startElement(String qName) throws SAXException;

	void startElement(String qName, Attributes atts) throws SAXException;

	void endElement(String namespaceURI, String localName, String qName) throws SAXException;

	void endElement(String qName) throws SAXException;

	/**
	 * Gives an element with no content in a single call, with no matching endElement.
	 */
	void emptyElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException;

	void emptyElement(String qName, Attributes atts) throws SAXException;

	/**
	 * Declared to throw NullPointerException, so callers must pass text that is not null.
	 */
	void textElement(String namespaceURI, String localName, String qName, Attributes atts, String text) throws SAXException, NullPointerException;

	void textElement(String qName, Attributes atts, String text) throws SAXException, NullPointerException;

	void textElement(String qName, String text) throws SAXException, NullPointerException;

	void characters(char[] ch, int start, int length) throws SAXException;

	void characters(String text) throws SAXException, NullPointerException;
}
