package com.zalrelix.eim.service.xmpp.chat.extension.packet;

import com.zalrelix.eim.service.xmpp.chat.extension.provider.ElementReader;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.provider.IQProvider;
import com.zalrelix.eim.util.position.XmlParser;

import org.w3c.dom.Element;

/**
 * Last activity (jabber:iq:last): how long ago the contact was last active, or for a server how
 * long it runs.
 */
public class DelayedPresence extends IQ {
	public static final String NAMESPACE = "jabber:iq:last";

	private long seconds = -1;
	private String status = null;

	/**
	 * @return the time since the last activity in milliseconds, or -1 if not known
	 */
	public long getDelay() {
		return seconds < 0 ? -1 : seconds * 1000;
	}

	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}

	/**
	 * @param timestamp the time of the last activity in milliseconds, or -1 if not known
	 */
	public void setTimestamp(long timestamp) {
		this.seconds = timestamp < 0 ? -1 : Math.max(0, System.currentTimeMillis() - timestamp) / 1000;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"").append(NAMESPACE).append('"');
		if (seconds >= 0) {
			buf.append(" seconds=\"").append(seconds).append('"');
		}
		if (status == null) {
			return buf.append("/>").toString();
		}
		return buf.append('>').append(escape(status)).append("</query>").toString();
	}

	/**
	 * Reads the query of a last activity iq: its seconds attribute and status text.
	 */
	public static class TimeIQProvider implements IQProvider {

		public IQ parse(XmlParser parser) throws Exception {
			Element query = ElementReader.read(parser);
			DelayedPresence last = new DelayedPresence();
			String seconds = ElementReader.attribute(query, "seconds");
			if (seconds != null) {
				try {
					last.setSeconds(Long.parseLong(seconds.trim()));
				} catch (NumberFormatException e) {
					// no usable time
				}
			}
			String text = query.getTextContent();
			last.status = (text == null || text.trim().length() == 0) ? null : text;
			return last;
		}
	}
}
