package qnext.external.services.common.xml;

import org.w3c.dom.Element;

import qnext.external.services.lib.util.core.config.XmlConfigurable;
import qnext.external.services.lib.xml.dom.serial.XmlUtil;

/**
 * Writes settings as XML text: an element named after the settings' class, filled by the settings.
 */
public class XmlWriter
{
	public String toXml(XmlConfigurable settings)
	{
		String name = settings.getClass().getName();
		Element root = XmlUtil.createDocumentRoot(name.substring(name.lastIndexOf('.') + 1));
		settings.saveToXml(root);
		return XmlUtil.toXmlString(root.getOwnerDocument());
	}
}
