package com.zalrelix.eim.service.xmpp.chat.extension.conference;

/**
 * How much of a room's history to get on joining it: at most so many characters and so many
 * messages, or the messages of the last seconds or since a date; a value not set is not sent.
 */
public class ConferenceInviteExtension {
	private int maxChars = -1;
	private int maxStanzas = -1;
	private int seconds = -1;
	private String since = null;

	public void setMaxChars(int maxChars) {
		this.maxChars = maxChars;
	}

	public void setMaxStanzas(int maxStanzas) {
		this.maxStanzas = maxStanzas;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	/**
	 * @return the history request to put in the join presence
	 */
	public ConferenceInviteExtension getExtension() {
		return this;
	}

	/**
	 * @return the history element
	 */
	public String toXml() {
		StringBuilder buf = new StringBuilder("<history");
		if (maxChars >= 0) {
			buf.append(" maxchars=\"").append(maxChars).append('"');
		}
		if (maxStanzas >= 0) {
			buf.append(" maxstanzas=\"").append(maxStanzas).append('"');
		}
		if (seconds >= 0) {
			buf.append(" seconds=\"").append(seconds).append('"');
		}
		if (since != null) {
			buf.append(" since=\"").append(since).append('"');
		}
		return buf.append("/>").toString();
	}
}
