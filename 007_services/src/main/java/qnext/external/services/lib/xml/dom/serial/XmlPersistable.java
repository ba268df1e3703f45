package qnext.external.services.lib.xml.dom.serial;

import org.w3c.dom.Element;

/**
 * An object that writes itself into an XML element and reads itself back from one.
 */
public interface XmlPersistable {
	public void writeTo(Element element);

	public void readFrom(Element element);
}
