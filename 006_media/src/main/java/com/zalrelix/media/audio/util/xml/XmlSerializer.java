package com.zalrelix.media.audio.util.xml;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Writes a DOM document as XML text to a writer, through the DOM Load and Save serializer.
 */
public class XmlSerializer {
	private final boolean xmlDeclaration;
	private Writer writer;
	private boolean indenting = true;

	/**
	 * @param xmlDeclaration whether the text starts with an XML declaration
	 */
	public XmlSerializer(boolean xmlDeclaration) {
		this.xmlDeclaration = xmlDeclaration;
	}

	public void setWriter(Writer aWriter) {
		writer = aWriter;
	}

	public void setIndenting(boolean isIndenting) {
		indenting = isIndenting;
	}

	public void serialize(Document aDocument) throws IOException {
		DOMImplementationLS ls = (DOMImplementationLS) aDocument.getImplementation().getFeature("LS", "3.0");
		LSSerializer serializer = ls.createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", Boolean.valueOf(xmlDeclaration));
		serializer.getDomConfig().setParameter("format-pretty-print", Boolean.valueOf(indenting));
		LSOutput output = ls.createLSOutput();
		output.setCharacterStream(writer);
		if (!serializer.write(aDocument, output)) {
			throw new IOException("Cannot serialize the document");
		}
		writer.flush();
	}
}
