package com.zalrelix.commonutil.codec.xml;

import org.xml.sax.SAXException;

/**
 * Thrown for XML that parses but does not hold what the reader expects: a missing attribute, a
 * value that cannot be read as its type. A SAXException, so handlers can throw it out of the SAX
 * callbacks.
 */
public class XmlExceptionInterpret extends SAXException {

	public XmlExceptionInterpret(String message) {
		super(message);
	}
}
