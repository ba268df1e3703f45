package qnext.external.services.lib.util.core.config;

import org.w3c.dom.Element;

/**
 * Settings kept in an XML element: loaded from it and saved to it.
 */
public interface XmlConfigurable {
	public void loadFromXml(Element element);

	public void saveToXml(Element element);
}
