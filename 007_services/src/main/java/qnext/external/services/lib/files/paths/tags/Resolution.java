package qnext.external.services.lib.files.paths.tags;

import java.io.File;

/**
 * A local path: a base path (a file, or a folder when built as one) and parts appended to it.
 * Paths compare by their full text.
 */
public class Resolution {
	private final String base;
	private final boolean folder;
	private final StringBuffer appended = new StringBuffer();

	public Resolution(String path) {
		this(path, false);
	}

	public Resolution(String path, boolean folder) {
		this.base = (null == path) ? "" : path;
		this.folder = folder;
	}

	/**
	 * The path of file.
	 */
	public Resolution(File file) {
		this(file.getPath(), false);
	}

	/**
	 * The path of name in the folder of parent.
	 */
	public Resolution(Resolution parent, String name) {
		this(new File(parent.getPath(), name).getPath(), false);
	}

	public boolean isFolder() {
		return folder;
	}

	/**
	 * Adds part to the path; a part not starting with a separator gets one.
	 */
	public void append(String part) {
		if (part.length() > 0 && part.charAt(0) != '/' && part.charAt(0) != '\\' && (base.length() > 0 || appended.length() > 0)) {
			appended.append(File.separatorChar);
		}
		appended.append(part);
	}

	/**
	 * Drops the appended parts.
	 */
	public void reset() {
		appended.setLength(0);
	}

	public String getPath() {
		return getPath(true);
	}

	/**
	 * The path, with or without the appended parts.
	 */
	public String getPath(boolean withAppended) {
		return withAppended ? base + appended : base;
	}

	/**
	 * The file the path names.
	 */
	public File getId() {
		return new File(getPath());
	}

	public File getFile() {
		return getId();
	}

	/**
	 * The last element of the path.
	 */
	public String getName() {
		return getId().getName();
	}

	/**
	 * The folder holding the path; null for a path without one.
	 */
	public Resolution getParent() {
		String parent = getId().getParent();
		return (null == parent) ? null : new Resolution(parent, true);
	}

	/**
	 * Whether the file names something on disk, so that resolve gives its real path.
	 */
	public static boolean isResolvable(File file) {
		return null != file && file.exists();
	}

	/**
	 * The real path of the file (links and "." or ".." parts resolved); its absolute path where
	 * that can't be had.
	 */
	public static String resolve(File file) {
		try {
			return file.getCanonicalPath();
		} catch (java.io.IOException e) {
			return file.getAbsolutePath();
		}
	}

	/**
	 * The file of a path kept as text (as toPathString gives it).
	 */
	public static File toFile(String path, boolean folder) {
		return new Resolution(path, folder).getId();
	}

	/**
	 * The path of the file as text, to be kept and read back with toFile.
	 */
	public static String toPathString(File file, boolean folder) {
		return new Resolution(file.getPath(), folder).getPath();
	}

	public boolean equals(Object obj) {
		return (obj instanceof Resolution) && ((Resolution) obj).getPath().equals(getPath());
	}

	public int hashCode() {
		return getPath().hashCode();
	}

	public String toString() {
		return getPath();
	}
}
