package qnext.external.services.lib.util.base.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reading and building of XML settings elements.
 */
public class XmlUtils {
	/**
	 * The attribute read as a boolean ("true", any case, is true); defaultValue when the
	 * attribute is absent.
	 */
	public static boolean getBoolean(NamedNodeMap attributes, String name, boolean defaultValue) {
		Node attribute = (null == attributes) ? null : attributes.getNamedItem(name);
		if (null == attribute) {
			return defaultValue;
		}
		return Boolean.valueOf(attribute.getNodeValue().trim()).booleanValue();
	}

	/**
	 * The attribute's text; defaultValue when the attribute is absent.
	 */
	public static String getString(NamedNodeMap attributes, String name, String defaultValue) {
		Node attribute = (null == attributes) ? null : attributes.getNamedItem(name);
		return (null == attribute) ? defaultValue : attribute.getNodeValue();
	}

	/**
	 * Appends a new element named tag to parent and returns it.
	 */
	public static Element addChild(Element parent, String tag) {
		Element child = parent.getOwnerDocument().createElement(tag);
		parent.appendChild(child);
		return child;
	}
}
