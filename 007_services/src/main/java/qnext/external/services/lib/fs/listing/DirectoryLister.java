package qnext.external.services.lib.fs.listing;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Lists the entries of a folder, sorted by name.
 */
public final class DirectoryLister {
	/** Every entry. */
	public static final int ALL = 0;
	/** The sub folders only. */
	public static final int FOLDERS = 1;
	/** The files only. */
	public static final int FILES = 2;

	private DirectoryLister() {
	}

	/**
	 * The entries of folder of the kind given (ALL, FOLDERS or FILES), sorted by name; null when
	 * the folder can't be listed.
	 */
	public static File[] list(File folder, final int kind) {
		File[] entries = folder.listFiles(new FileFilter() {
			public boolean accept(File file) {
				switch (kind) {
				case FOLDERS:
					return file.isDirectory();
				case FILES:
					return file.isFile();
				default:
					return true;
				}
			}
		});
		if (null != entries) {
			Arrays.sort(entries);
		}
		return entries;
	}
}
