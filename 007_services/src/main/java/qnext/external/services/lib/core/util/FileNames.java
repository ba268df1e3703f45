package qnext.external.services.lib.core.util;

/**
 * Helpers over file names.
 */
public final class FileNames {
	/** Characters that a file name may not hold on the usual file systems. */
	private static final String INVALID = "\\/:*?\"<>|";

	private FileNames() {
	}

	/**
	 * The name, ending in the extension (given with or without its dot, e.g. ".jpg" or "jpg"): a
	 * name that ends in it already, in any letter case, stays as it is.
	 */
	public static String withExtension(String name, String extension) {
		String ext = extension.startsWith(".") ? extension : "." + extension;
		if (name.toLowerCase().endsWith(ext.toLowerCase())) {
			return name;
		}
		return name + ext;
	}

	/**
	 * The text made fit to be a file name: the characters that file names may not hold, and the
	 * control characters, become '_'; leading and trailing blanks and dots are dropped. Null
	 * gives "".
	 */
	public static String sanitize(String text) {
		if (null == text) {
			return "";
		}
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			sb.append((ch < ' ' || INVALID.indexOf(ch) >= 0) ? '_' : ch);
		}
		int start = 0;
		int end = sb.length();
		while (start < end && (sb.charAt(start) == ' ' || sb.charAt(start) == '.')) {
			start++;
		}
		while (end > start && (sb.charAt(end - 1) == ' ' || sb.charAt(end - 1) == '.')) {
			end--;
		}
		return sb.substring(start, end);
	}
}
