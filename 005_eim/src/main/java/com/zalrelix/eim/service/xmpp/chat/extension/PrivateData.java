package com.zalrelix.eim.service.xmpp.chat.extension;

import com.zalrelix.eim.service.xmpp.chat.extension.provider.ElementReader;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.provider.IQProvider;
import com.zalrelix.eim.util.position.XmlParser;

import org.w3c.dom.Element;

/**
 * Private XML storage (jabber:iq:private): the element the user stored on the server, kept as XML.
 */
public class PrivateData extends IQ {
	private String data = null;

	/**
	 * @return the stored element as XML text, or null
	 */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"jabber:iq:private\">" + (data == null ? "" : data) + "</query>";
	}

	/**
	 * Reads the query of a private storage iq.
	 */
	public static class PrivateDataProvider implements IQProvider {

		public IQ parse(XmlParser parser) throws Exception {
			PrivateData result = new PrivateData();
			for (Element stored : ElementReader.children(ElementReader.read(parser))) {
				result.setData(ElementReader.toXml(stored));
			}
			return result;
		}
	}
}
