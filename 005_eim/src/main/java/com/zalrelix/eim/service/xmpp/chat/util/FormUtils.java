package com.zalrelix.eim.service.xmpp.chat.util;

import com.zalrelix.eim.service.xmpp.error.Stanza;

import java.security.SecureRandom;

/**
 * Helpers on XMPP addresses (node@host/resource) and form texts.
 */
public final class FormUtils {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final char[] LETTERS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private FormUtils() {
	}

	/**
	 * @return the node of the address ("" if it has none), e.g. "joe" for "joe@host/res"
	 */
	public static String getNode(String jid) {
		if (jid == null) {
			return null;
		}
		int at = jid.indexOf('@');
		int slash = jid.indexOf('/');
		if (at <= 0 || (slash >= 0 && slash < at)) {
			return "";
		}
		return jid.substring(0, at);
	}

	/**
	 * @return the host of the address, e.g. "host" for "joe@host/res"
	 */
	public static String getHostFromJid(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		return at < 0 ? bare : bare.substring(at + 1);
	}

	/**
	 * @return the address without resource, e.g. "joe@host" for "joe@host/res"
	 */
	public static String parseBareAddress(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/**
	 * @return a random string of letters and digits of this length
	 */
	public static String randomString(int length) {
		if (length < 1) {
			return null;
		}
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = LETTERS[RANDOM.nextInt(LETTERS.length)];
		}
		return new String(chars);
	}

	/**
	 * @return the text with the XML special characters escaped, for a form field
	 */
	public static String toFieldVar(String text) {
		return Stanza.escape(text);
	}
}
