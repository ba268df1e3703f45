package com.zalrelix.media.audio.util.xml;

import org.w3c.dom.Element;

/**
 * An object that writes itself as XML below a given element.
 */
public interface XmlWritable {
	/**
	 * Write the content of this object into the element
	 * @param aParent
	 */
	void writeXml(Element aParent);
}
