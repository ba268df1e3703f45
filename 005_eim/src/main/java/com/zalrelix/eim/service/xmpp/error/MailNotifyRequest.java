/*
 * Builds a GET request whose child element is an empty query element in the google:mail:notify
 * namespace, with optional newer-than-time, newer-than-tid and q attributes escaped before they
 * are written. The public constructors delegate to a private one. The five-argument form prefixes
 * the packet id with PREFIX so MailNotifyResult.isNewMailPacket can later match it, while the
 * two-argument form passes a null prefix and leaves the id unchanged.
 */
package com.zalrelix.eim.service.xmpp.error;

public class MailNotifyRequest extends IQ {
	
	private String query;
	private String newerThanTime;
	private String newerThanTid;
	
	/**
	 * Shared with MailNotifyResult, which tests whether a packet id begins with this string.
	 */
	static final String PREFIX = "New-Mail-Packet-Prefix";
	
	public MailNotifyRequest(String to, String from) {
		this(to, from, null, null, null, null);
	}

	public MailNotifyRequest(String to, String from, String querystr, String nttime, String nttid){
		this(to, from, querystr, nttime, nttid, PREFIX);
	}
	
	private MailNotifyRequest(String to, String from, String querystr, String nttime, String nttid, String prefix){
		super();
		setType(IQType.GET);	// any other way of sending this request?
		setTo(to);
		setFrom(from);
		// The prefix is prepended to whatever getPacketId returns once super() has run, so super()
		// must come first; with a null prefix the id is left as it was.
		if (null != prefix){
			setPacketId(prefix + getPacketId());
		}
		query = querystr;
		newerThanTime = nttime;
		newerThanTid = nttid;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setNewerThanTime(String newerThanTime) {
		this.newerThanTime = newerThanTime;
	}

	public void setNewerThanTid(String newerThanTid) {
		this.newerThanTid = newerThanTid;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<query xmlns=\"google:mail:notify\"");
		// Null attributes are omitted, so with all three null the output is just <query
		// xmlns="google:mail:notify"/>.
		if (null != newerThanTime)
			sb.append(" newer-than-time=\"").append(escapeAttribute(newerThanTime)).append("\"");
		if (null != newerThanTid)
			sb.append(" newer-than-tid=\"").append(escapeAttribute(newerThanTid)).append("\"");
		if (null != query)
			sb.append(" q=\"").append(escapeAttribute(query)).append("\"");
		sb.append("/>");
		return sb.toString();
	}

	// Escapes a value for use inside a double-quoted XML attribute.
	private static String escapeAttribute(String value) {
		// The ampersand must be replaced first, or the "&lt;" produced for "<" would become
		// "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
