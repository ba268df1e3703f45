package com.zalrelix.filescan;

import java.io.File;

/**
 * A file or folder found by a BackgroundFileScanner, as it was when last seen.
 */
public class FileEntry {
	private final String path;
	private final String name;
	private final boolean folder;
	private final long size;
	private final long lastModified;

	FileEntry(File file) {
		this.path = file.getAbsolutePath();
		this.name = file.getName();
		this.folder = file.isDirectory();
		this.size = folder ? 0 : file.length();
		this.lastModified = file.lastModified();
	}

	/** The absolute path. */
	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public boolean isFolder() {
		return folder;
	}

	/** The length of a file; 0 for a folder. */
	public long getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Whether the file on disk still matches this entry.
	 */
	boolean isCurrent(File file) {
		return file.lastModified() == lastModified && file.isDirectory() == folder && (folder || file.length() == size);
	}

	public String toString() {
		return path;
	}
}
