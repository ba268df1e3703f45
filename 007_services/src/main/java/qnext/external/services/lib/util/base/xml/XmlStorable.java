package qnext.external.services.lib.util.base.xml;

import org.w3c.dom.Element;

/**
 * Settings that read themselves from the attributes and children of an XML element and write
 * themselves back into one.
 */
public interface XmlStorable {
	public void readXml(Element element);

	public void writeXml(Element element);
}
