package qnext.external.services.lib.util.base.config;

import org.w3c.dom.Element;

/**
 * Settings kept in an XML element: read from it and written to it.
 */
public interface XmlConfigurable {
	public void readFromXml(Element element);

	public void writeToXml(Element element);
}
