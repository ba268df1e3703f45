/*
 * Turns a jabber:x:data element into the form class of the same simple name in the extension
 * package. parse reads the element through ElementReader, and read fills the form from its
 * children.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.chat.extension.FormField;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.provider.ExtensionProvider;
import com.zalrelix.eim.util.position.XmlParser;

import org.w3c.dom.Element;

/**
 * Reads a data form (jabber:x:data).
 */
public class DataForm implements ExtensionProvider {

	public ExtensionElement parse(XmlParser parser) throws Exception {
		return read(ElementReader.read(parser));
	}

	/**
	 * @return the form of the x element
	 */
	public static com.zalrelix.eim.service.xmpp.chat.extension.DataForm read(Element x) {
		// Fully qualified because the simple name DataForm here means this provider class.
		com.zalrelix.eim.service.xmpp.chat.extension.DataForm form =
			new com.zalrelix.eim.service.xmpp.chat.extension.DataForm(x.getAttribute("type"));
		for (Element e : ElementReader.children(x)) {
			String name = e.getNodeName();
			if ("title".equals(name)) {
				form.setTitle(e.getTextContent());
			} else if ("instructions".equals(name)) {
				form.addInstruction(e.getTextContent());
			} else if ("field".equals(name)) {
				FormField field = new FormField(ElementReader.attribute(e, "var"));
				field.setType(ElementReader.attribute(e, "type"));
				field.setLabel(ElementReader.attribute(e, "label"));
				// Within a field, each value child adds a value and each option adds the text of
				// its first value child, or null when it has none. required sets the flag, and
				// other children, like unknown top-level children, are ignored.
				for (Element child : ElementReader.children(e)) {
					if ("value".equals(child.getNodeName())) {
						field.addValue(child.getTextContent());
					} else if ("option".equals(child.getNodeName())) {
						field.addOption(ElementReader.childText(child, "value"));
					} else if ("required".equals(child.getNodeName())) {
						field.setRequired(true);
					}
				}
				form.addField(field);
			}
		}
		return form;
	}
}
