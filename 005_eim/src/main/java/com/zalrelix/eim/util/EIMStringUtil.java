package com.zalrelix.eim.util;

import com.zalrelix.eim.dev.EIMLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Enhancements for String handling
 */
public final class EIMStringUtil {

	/**
	 * @param email
	 * @return True if the string looks like an e-mail address
	 */
	public static boolean isValidEmail(final String email) {
		if (null == email)
			throw new NullPointerException("str");
		// Only ASCII letters, digits, '_' and '-' are accepted
		return EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * Examples:
	 * <ul>
	 * <li>replaceChars("light-weight", new char[]{'-', ' '}, '_') is
	 * "light_weight"</li>
	 * <li>replaceChars("light-weight", new char[]{'l'}, ' ') is
	 * " ight-weight"</li>
	 * </ul>
	 * 
	 * @param s
	 * @param src
	 *            Search for this characters
	 * @param dst
	 *            Replace the matched characters with this one.
	 * @return The modified string.
	 */
	public static String replaceChars(String s, char[] src, char dst) {
		StringBuilder sb = null;
		// Every char of s is checked against all of src. The copy is made only at the first match,
		// so with no match the same s is returned.
		for (int i = 0; i < s.length(); i++) {
			for (char c : src) {
				if (s.charAt(i) == c) {
					if (null == sb) {
						sb = new StringBuilder(s); // Create on demand only
					}
					sb.setCharAt(i, dst);
				}
			}
		}
		return (null != sb ? sb.toString() : s);
	}

	/**
	 * @param s
	 * @param charList
	 * @param prefix
	 * @return The string with prefix inserted before every code point found in charList
	 */
	public static final String prefixChars(final String s,
			final String charList, final int prefix) {
		final int length = s.length();
		// Empty input is returned as the same instance.
		if (0 >= length)
			return s;
		// Capacity is a guess of 20% growth. The builder grows if more prefixes are needed.
		final int estimatedSize = (int) (s.codePointCount(0, length) * 1.2); // Estimated
																				// only
		final StringBuilder s1 = new StringBuilder(estimatedSize);
		// Steps by code point, so a surrogate pair is tested and copied as one character.
		for (int pos = 0; pos < length; pos += Character.charCount(s
				.codePointAt(pos))) {
			final int codePoint = s.codePointAt(pos);
			// Example: prefixChars("a.b", ".", '\\') gives a\.b.
			if (charList.indexOf(codePoint) >= 0)
				s1.appendCodePoint(prefix);
			s1.appendCodePoint(codePoint);
		}
		return s1.toString();
	}

	/**
	 * @param str
	 * @return The string with regex special characters escaped by a backslash
	 */
	public static final String escapeRegex(final String str) {
		// Only the listed characters get a backslash, e.g. "1+1" becomes 1\+1.
		return prefixChars(str, "\\*+()^$.{}[]?|", '\\');
	}

	/**
	 * Check if the string ends with another string
	 * 
	 * @param s
	 * @param suffix
	 * @param ignoreCase
	 * @return True if ends with
	 */
	public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
		int off = suffix.length();
		// A suffix longer than s gives a negative offset, which regionMatches answers with false.
		// An empty suffix always matches.
		return s.regionMatches(ignoreCase, s.length() - off, suffix, 0, off);
	}

	/**
	 * @param str
	 * @return The string url-encoded - UTF-8
	 */
	public static final String urlEncode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param urlEncoded
	 * @return The string url-decoded - UTF-8
	 */
	public static final String urlDecode(String urlEncoded) {
		try {
			return URLDecoder.decode(urlEncoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param str
	 * @param defaultValue
	 * @return The string as integer, or defaultValue if it is null or not a number
	 */
	public static final int toInt(final String str, final int defaultValue) {
		// Empty or out-of-range text also falls back to defaultValue, after a warning is logged.
		int result = defaultValue;
		if (null != str) {
			try {
				result = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.GLOBAL, e);
			}
		}
		return result;
	}

	/**
	 * @param str
	 * @param defaultValue
	 * @return The string as long, or defaultValue if it is null or not a number
	 */
	public static final long toLong(final String str, final long defaultValue) {
		long result = defaultValue;
		if (null != str) {
			try {
				result = Long.parseLong(str);
			} catch (NumberFormatException e) {
				EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.GLOBAL, e);
			}
		}
		return result;
	}

	/**
	 * @param str
	 * @param defaultValue
	 * @return True or false if the string says so (ignoring case), else defaultValue
	 */
	public static final boolean toBoolean(final String str,
			final boolean defaultValue) {
		boolean result = defaultValue;
		if (null != str) {
			// Any other text, such as "yes" or "1", keeps defaultValue.
			if (str.equalsIgnoreCase("false")) {
				result = false;
			} else if (str.equalsIgnoreCase("true")) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * @param str
	 * @param charsetName
	 * @return The source in the given charset, the appropriate charset must be available
	 * @throws NullPointerException
	 */
	private static final byte[] getBytes(final String str,
			final String charsetName) {
		if (null == str)
			throw new NullPointerException("string");
		try {
			// Only standard charsets are passed, so the catch should not be reached.
			return str.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param str
	 * @return UTF-8 byte array
	 * @throws NullPointerException
	 */
	public static final byte[] getUtf8Bytes(String str)
			throws NullPointerException {
		return getBytes(str, "UTF-8");
	}

	/**
	 * @param str
	 * @return One char - one byte array
	 * @throws NullPointerException
	 */
	public static final byte[] getLatin1Bytes(String str)
			throws NullPointerException {
		return getBytes(str, "ISO-8859-1");
	}

	/**
	 * @param str
	 * @return US-ASCII byte array
	 * @throws NullPointerException
	 */
	public static final byte[] getAsciiBytes(String str)
			throws NullPointerException {
		return getBytes(str, "US-ASCII");
	}

	/**
	 * @param stringData
	 * @param charset
	 * @return The string
	 * @throws IllegalStateException
	 */
	private static final String newString(final byte[] stringData,
			final String charset) throws IllegalStateException {
		if (null == stringData)
			throw new NullPointerException("string data");
		try {
			return new String(stringData, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param stringData
	 * @return The string
	 * @throws NullPointerException
	 */
	public static final String asciiString(byte[] stringData)
			throws NullPointerException {
		return newString(stringData, "US-ASCII");
	}

	/**
	 * @param stringData
	 * @return The string
	 * @throws NullPointerException
	 */
	public static final String utf8String(byte[] stringData)
			throws NullPointerException {
		return newString(stringData, "UTF-8");
	}

	/**
	 * @param data
	 * @return Bytes to HEX (uppercase)
	 */
	public static String toHex(final byte[] data) throws NullPointerException {
		return toHex(data, true);
	}

	/**
	 * @param data
	 * @param upper
	 *            False: small letters
	 * @return Bytes to HEX
	 */
	public static String toHex(final byte[] data, boolean upper)
			throws NullPointerException {
		final StringBuilder sb = new StringBuilder(data.length * 2);
		final String format = (upper ? "%1$02X" : "%1$02x");
		for (byte b : data) {
			// Each byte gives exactly two digits, negative bytes included, e.g. (byte) 0xAB prints
			// "ab" or "AB".
			sb.append(String.format(format, b));
		}
		return sb.toString();
	}

	/**
	 * Percent-encodes every character except letters, digits and
	 * '*', '@', '-', '_', '.', '/'
	 * 
	 * @param clear
	 * @return
	 */
	public static String percentEncode(String clear) {
		char[] chars = clear.toCharArray();
		StringBuilder encoded = new StringBuilder(chars.length);
		for (char c : chars) {
			if (c >= '0' && c <= '9') {
				encoded.append(c);
			} else if (c >= 'a' && c <= 'z') {
				encoded.append(c);
			} else if (c >= 'A' && c <= 'Z') {
				encoded.append(c);
			} else {
				switch (c) {
				case '*':
				case '@':
				case '-':
				case '_':
				case '.':
				case '/':
					encoded.append(c);
					break;
				default:
					// Example: ' ' becomes %20, a tab %09, and a char above 0xFF such as U+20AC
					// becomes %u20AC.
					encoded.append(c < 0x100 ? String.format("%%%02X", (int) c) : String.format("%%u%04X", (int) c));
					break;
				}
			}
		}
		return encoded.toString();
	}

	/**
	 * Decodes a percent-encoded ASCII string
	 * 
	 * @param encoded
	 * @return
	 */
	public static String percentDecode(String encoded) {
		try {
			return URLDecoder.decode(encoded, "ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException();
		}
	}

	/**
	 * Prints a sample string, its percent-encoded form and the decoded result.
	 */
	public static void main(String[] args) {
		String source = "someone@mail.example$Mother's birthplace?";
		String encoded = percentEncode(source);
		String decoded = percentDecode(encoded);
		System.out.println(source);
		System.out.println(encoded);
		System.out.println(decoded);
	}

	/**
	 * Static methods only
	 */
	private EIMStringUtil() {
		// Nothing to do
	}

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
}
