package com.zalrelix.eim.service.xmpp.chat.extension.packet;

import com.zalrelix.eim.service.xmpp.chat.extension.provider.ElementReader;
import com.zalrelix.eim.service.xmpp.error.DelayExtension;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.provider.ExtensionProvider;
import com.zalrelix.eim.util.position.XmlParser;

import org.w3c.dom.Element;

/**
 * Reads the offline element that marks a message as stored offline.
 */
public class OfflineMessageProvider {

	private OfflineMessageProvider() {
	}

	/**
	 * The extension keeps the node of the offline message as its "node" attribute.
	 */
	public static class OfflineMessageItemProvider implements ExtensionProvider {

		public ExtensionElement parse(XmlParser parser) throws Exception {
			DelayExtension offline = new DelayExtension("offline", OfflineMessage.NAMESPACE);
			for (Element item : ElementReader.children(ElementReader.read(parser))) {
				if ("item".equals(item.getNodeName()) && item.hasAttribute("node")) {
					offline.setAttribute("node", item.getAttribute("node"));
				}
			}
			return offline;
		}
	}
}
