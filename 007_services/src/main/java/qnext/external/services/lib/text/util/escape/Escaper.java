package qnext.external.services.lib.text.util.escape;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;

/**
 * Escapes text for the documents that the services' web servers answer with.
 */
public final class Escaper {
	private Escaper() {
	}

	/**
	 * The text with &amp;, &lt;, &gt; and both quotes as XML entities. Null stays null.
	 */
	public static String escapeXml(String text) {
		return StringCodecUtil.escapeXml(text, true);
	}

	/**
	 * The text made fit to stand inside a JavaScript string literal of either quote: backslashes,
	 * quotes, line breaks, tabs, "/" (so "&lt;/script&gt;" cannot end a script) and the other
	 * control characters are escaped. Null stays null.
	 */
	public static String escapeJavaScript(String text) {
		if (null == text) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '/': sb.append("\\/"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (ch < ' ' || ch == '\u2028' || ch == '\u2029') {
					String hex = Integer.toHexString(ch);
					sb.append("\\u");
					for (int k = hex.length(); k < 4; k++) {
						sb.append('0');
					}
					sb.append(hex);
				}
				else {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}
}
