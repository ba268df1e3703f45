package qnext.external.services.lib.util.file;

import qnext.external.services.lib.core.util.FileNames;

/**
 * Makes the name of a picture into the base of a file name.
 */
public final class FileNameFormatter {
	private FileNameFormatter() {
	}

	/**
	 * The name without its extension, fit to be a file name: "beach.jpg" gives "beach", "a:b" gives
	 * "a_b".
	 */
	public static String format(String name) {
		String text = (null == name) ? "" : name;
		int dot = text.lastIndexOf('.');
		if (dot > 0) {
			text = text.substring(0, dot);
		}
		return FileNames.sanitize(text);
	}
}
