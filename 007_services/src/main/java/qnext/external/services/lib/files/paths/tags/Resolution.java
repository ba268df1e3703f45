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

	public boolean isFolder() {
		return folder;
	}

	/**
	 * Adds part to the path; a part not starting with a separator gets one.
	 */
	public void append(String part) {
		if (part.length() > 0 && part.charAt(0) != '/' && part.charAt(0) != '\\' && base.length() > 0) {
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
