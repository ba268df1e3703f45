package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.chat.extension.protocol.MucOwnerIQ;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.provider.IQProvider;
import com.zalrelix.eim.util.position.XmlParser;

import org.w3c.dom.Element;

/**
 * Reads the query of a room owner's iq; its data form becomes an extension of the iq.
 */
public class MucOwner implements IQProvider {

	public IQ parse(XmlParser parser) throws Exception {
		MucOwnerIQ iq = new MucOwnerIQ();
		for (Element e : ElementReader.children(ElementReader.read(parser))) {
			if ("x".equals(e.getNodeName())) {
				iq.addExtension(DataForm.read(e));
			}
		}
		return iq;
	}
}
