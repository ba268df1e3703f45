package qnext.external.services.lib.util.lang.text;

/**
 * Text helpers.
 */
public class TextUtil {
	/**
	 * Drops control characters (NUL padding and the like that metadata fields carry), keeping tabs
	 * as spaces.
	 */
	public static String clean(String text) {
		if (null == text) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\t') {
				sb.append(' ');
			} else if (!Character.isISOControl(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
