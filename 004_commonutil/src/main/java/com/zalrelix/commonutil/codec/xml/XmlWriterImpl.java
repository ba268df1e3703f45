/*
 * Turns SAX-style calls into XML text in the caller's Writer, through the TransformerHandler it is
 * given; that handler's transformer carries the output settings. ensureStarted attaches the
 * StreamResult lazily on the first event of any kind, so the property setters can be called before
 * writing begins. The many overloads funnel into the four-argument startElement, endElement and
 * the char-array characters, which together with startDocument and endDocument are the only
 * methods that call the handler. endDocument flushes the writer but leaves closing it to the
 * caller.
 */
package com.zalrelix.commonutil.codec.xml;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Xml样式基于SAX2的Xml输出器，底层使用JDK的Transform.
 *
 */
final class XmlWriterImpl implements IXmlWriter {

	private final Writer writer;
	private final TransformerHandler handler;
	private final Transformer transformer;
	
	XmlWriterImpl(TransformerHandler handler, Writer writer) {
		
		if (null == writer) {
			throw new NullPointerException("writer");
		}
		this.writer = writer;
		
		this.handler = handler;
		this.transformer = handler.getTransformer();
		
		// Defaults are the XML output method, UTF-8, the declaration kept and indentation off;
		// createWriter can override the last two.
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		
		final boolean omitDecalration = false;
		XmlSaxUtil.setPropertiesOut(transformer, omitDecalration, -1);
	}
	
	/**
	 * Set only once; afterwards the handler keeps writing to the same StreamResult.
	 */
	private transient boolean startedOutput = false;
	private void ensureStarted() {
		if (false == this.startedOutput) {
			this.startedOutput = true;
			// Every event method calls this first, so the result is bound whether or not
			// startDocument comes first.
			StreamResult result = new StreamResult(this.writer);
			this.handler.setResult(result);
		}
	}
	
	public void setOmitDeclaration(boolean bYes) {
		
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, bYes ? "yes" : "no");
	}

	public boolean getOmitDeclaration() {
		
		return XmlSaxUtil.getPropertyOutBool(transformer, OutputKeys.OMIT_XML_DECLARATION);
	}

	public void setCountIndent(int countIndent) {
		
		XmlSaxUtil.setIndent(transformer, countIndent);
	}

	public int getCountIndent() {
		
		return XmlSaxUtil.getIndent(transformer);
	}

	public Writer getWriter() {
		
		return this.writer;
	}

	public void startDocument() throws SAXException {
		
		ensureStarted();
		handler.startDocument();		
	}
	
	public void endDocument() throws SAXException {
		
		ensureStarted();
		handler.endDocument();
		
		try {
			// Flushed so that buffered text reaches the target. The writer is not closed, and an
			// IOException is wrapped as a SAXException.
			this.writer.flush();
			
		} catch (IOException cause) {
			throw new SAXException(cause);
		}
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		ensureStarted();
		handler.startElement(namespaceURI, localName, qName, atts);
	}

	public void startElement(String namespaceURI, String localName, String qName) throws SAXException {

		startElement(namespaceURI, localName, qName, null);
	}

	public void startElement(String qName) throws SAXException {

		// The short overloads pass null for namespace URI, local name and attributes, so elements
		// are identified only by qName.
		startElement(null, null, qName, null);
	}

	public void startElement(String qName, Attributes atts) throws SAXException {

		startElement(null, null, qName, atts);
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		ensureStarted();
		handler.endElement(namespaceURI, localName, qName);
	}

	public void endElement(String qName) throws SAXException {

		endElement(null, null, qName);
	}

	public void emptyElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		startElement(namespaceURI, localName, qName, atts);
		endElement(namespaceURI, localName, qName);
	}

	public void emptyElement(String qName, Attributes atts) throws SAXException {
		
		emptyElement(null, null, qName, atts);
	}

	public void textElement(String namespaceURI, String localName, String qName, Attributes atts, String text) throws SAXException, NullPointerException {

		// Checked before startElement, so a null text leaves no half-written element behind.
		if (null == text) {
			throw new NullPointerException("text");
		}
		startElement(namespaceURI, localName, qName, atts);
		characters(text);
		endElement(namespaceURI, localName, qName);
	}

	public void textElement(String qName, Attributes atts, String text) throws SAXException, NullPointerException {

		textElement(null, null, qName, atts, text);
	}

	public void textElement(String qName, String text) throws SAXException, NullPointerException {
		
		textElement(null, null, qName, null, text);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {

		ensureStarted();
		handler.characters(ch, start, length);
	}

	public void characters(String text) throws SAXException, NullPointerException {
		
		if (null == text) {
			throw new NullPointerException("text");
		}

		final int length = text.length();
		// One buffer per instance is reused across calls. The first call allocates exactly the
		// text length, and a longer text later gets length*2+1. Example: "abc" allocates 3, then
		// an 8-char text allocates 17, and any later text of up to 17 chars reuses it.
		if (null == buffer) {
			buffer = new char[length];

		} else if (length > buffer.length) {
			buffer = new char[length * 2 + 1];
		}

		// Only the first length chars are passed on, so leftovers from an earlier, longer text are
		// never written.
		text.getChars(0, length, buffer, 0);
		characters(buffer, 0, length);
	}
	
	
	private char[] buffer = null;

}
