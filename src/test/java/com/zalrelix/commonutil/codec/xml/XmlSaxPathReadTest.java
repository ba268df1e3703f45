/*
 * Drives XmlSaxUtil.parse with a handler whose callbacks receive the current element path. The
 * handler records only root/item ids and root/item/name texts, so nested or misplaced elements of
 * the same name are ignored. Other tests check that text before a child element is kept out, that
 * a missing id aborts the parse, and that output from the XML writer reads back.
 */
package com.zalrelix.commonutil.codec.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.junit.Test;

public class XmlSaxPathReadTest {
	/** Collects the ids of root/item elements and the texts of root/item/name elements only. */
	private static final class ItemReader extends XmlHandlerBase {
		/**
		 * Values are collected in document order, with an item's id before its name.
		 */
		final List<String> values = new ArrayList<String>();

		protected void handleStartElement(IXmlPath path, Attributes atts) throws XmlExceptionInterpret {
			// isPath matches the whole path from the root. A name directly under root, or one
			// under item/sub, therefore does not match.
			if (path.isPath(new String[] { "root", "item" })) {
				// When the id attribute is missing, getInt throws XmlExceptionInterpret, which the
				// handler lets out and which stops the parse.
				values.add("id=" + XmlSaxUtil.getInt(atts, "id"));
			}
		}

		protected void handleEndElement(IXmlPath path) {
		}

		protected void handleEndTextElement(IXmlPath path, String data) {
			if (path.isPath(new String[] { "root", "item", "name" })) {
				// The expected "first" for " first " shows that the text arrives here trimmed.
				values.add(data);
			}
		}
	}

	@Test
	public void readsElementsByPath() throws Exception {
		final ItemReader reader = new ItemReader();
		XmlSaxUtil.parse("<root><name>skip</name><item id=\"1\"><name> first </name></item>"
				+ "<item id=\"2\"><name>second</name><sub><name>skip</name></sub></item></root>", reader);
		assertEquals("[id=1, first, id=2, second]", reader.values.toString());
	}

	@Test
	public void textBeforeChildStaysOutOfChildText() throws Exception {
		final ItemReader reader = new ItemReader();
		// The text "note" inside item comes before its name child and must not be joined to the
		// name's text.
		XmlSaxUtil.parse("<root><item id=\"1\">note<name>first</name></item></root>", reader);
		assertEquals("[id=1, first]", reader.values.toString());
	}

	@Test
	public void missingAttributeStopsTheParse() throws Exception {
		try {
			XmlSaxUtil.parse("<root><item><name>x</name></item></root>", new ItemReader());
			fail();
		} catch (XmlExceptionInterpret expected) {
		}
	}

	@Test
	public void writtenXmlReadsBack() throws Exception {
		final StringWriter out = new StringWriter();
		final IXmlWriter writer = XmlSaxUtil.createWriterOpt(out);
		writer.startDocument();
		writer.startElement("root");
		// An anonymous AttributesImpl uses an instance initializer to carry the single attribute
		// id=7.
		writer.startElement("item", new org.xml.sax.helpers.AttributesImpl() {
			{
				addAttribute("", "", "id", "CDATA", "7");
			}
		});
		// The writer must escape '<'. Otherwise the output would not parse back to the text "a<b".
		writer.textElement("name", "a<b");
		writer.endElement("item");
		writer.endElement("root");
		writer.endDocument();

		final ItemReader reader = new ItemReader();
		XmlSaxUtil.parse(out.toString(), reader);
		assertEquals("[id=7, a<b]", reader.values.toString());
	}
}
