/*
 * Reads a bytestreams query into a Bytestream iq and writes that iq back as XML. parse first reads
 * the whole query element into a DOM element through ElementReader and takes the sid and mode
 * attributes. It then walks the child elements: each streamhost becomes a StreamHost,
 * streamhost-used sets the used host's jid and activate sets the target text. getChildElementXML
 * writes the same parts in that order.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.provider.IQProvider;
import com.zalrelix.eim.util.position.XmlParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads a SOCKS5 bytestreams query (http://jabber.org/protocol/bytestreams): the stream hosts
 * offered, the one used, or the target to activate.
 */
public class BytestreamsProvider implements IQProvider {
	public static final String NAMESPACE = "http://jabber.org/protocol/bytestreams";

	/**
	 * A proxy or direct host of the stream: its JID, address and port.
	 */
	public static class StreamHost {
		private final String jid;
		private final String address;
		private final int port;

		public StreamHost(String jid, String address, int port) {
			this.jid = jid;
			this.address = address;
			this.port = port;
		}

		public String getJid() {
			return jid;
		}

		public String getAddress() {
			return address;
		}

		public int getPort() {
			return port;
		}
	}

	/**
	 * A bytestreams iq.
	 */
	public static class Bytestream extends IQ {
		private String sessionId;
		private String mode;
		/**
		 * Kept in the order read or added; getStreamHosts returns a read-only view of this list,
		 * not a copy.
		 */
		private final List<StreamHost> streamHosts = new ArrayList<StreamHost>();
		private String usedHost;
		private String activate;

		public String getSessionId() {
			return sessionId;
		}

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}

		public String getMode() {
			return mode;
		}

		public List<StreamHost> getStreamHosts() {
			return Collections.unmodifiableList(streamHosts);
		}

		public void addStreamHost(StreamHost host) {
			streamHosts.add(host);
		}

		public void setUsedHost(String usedHost) {
			this.usedHost = usedHost;
		}

		public void setActivate(String activate) {
			this.activate = activate;
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder("<query xmlns=\"").append(NAMESPACE).append('"');
			if (sessionId != null) {
				buf.append(" sid=\"").append(escape(sessionId)).append('"');
			}
			if (mode != null) {
				buf.append(" mode=\"").append(escape(mode)).append('"');
			}
			buf.append('>');
			for (StreamHost host : streamHosts) {
				buf.append("<streamhost jid=\"").append(escape(host.getJid())).append("\" host=\"")
					.append(escape(host.getAddress())).append('"');
				// A port of zero or less is left out, which is also how a missing or unparsable
				// port read by parse is written.
				if (host.getPort() > 0) {
					buf.append(" port=\"").append(host.getPort()).append('"');
				}
				buf.append("/>");
			}
			if (usedHost != null) {
				buf.append("<streamhost-used jid=\"").append(escape(usedHost)).append("\"/>");
			}
			if (activate != null) {
				buf.append("<activate>").append(escape(activate)).append("</activate>");
			}
			return buf.append("</query>").toString();
		}
	}

	public IQ parse(XmlParser parser) throws Exception {
		Element query = ElementReader.read(parser);
		Bytestream stream = new Bytestream();
		// The fields are set directly because mode has no setter, and the outer class may reach
		// the nested class's private fields. Both stay null when the attribute is absent, and null
		// ones are then left out of the query start tag.
		stream.sessionId = ElementReader.attribute(query, "sid");
		stream.mode = ElementReader.attribute(query, "mode");
		for (Element e : ElementReader.children(query)) {
			String name = e.getNodeName();
			if ("streamhost".equals(name)) {
				// Zero stands for no port and stays zero when the attribute is missing or not a
				// number, e.g. port=" 7777 " gives 7777 after trimming, while port="abc" gives 0.
				int port = 0;
				String p = ElementReader.attribute(e, "port");
				if (p != null) {
					try {
						port = Integer.parseInt(p.trim());
					} catch (NumberFormatException ex) {
						// no usable port
					}
				}
				stream.addStreamHost(new StreamHost(e.getAttribute("jid"), e.getAttribute("host"), port));
			} else if ("streamhost-used".equals(name)) {
				stream.setUsedHost(e.getAttribute("jid"));
			} else if ("activate".equals(name)) {
				stream.setActivate(e.getTextContent());
			}
		}
		return stream;
	}
}
