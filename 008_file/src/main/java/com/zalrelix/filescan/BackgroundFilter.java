package com.zalrelix.filescan;

import java.io.File;
import java.util.regex.Pattern;

/**
 * The part of the disk a scanner covers: a root folder, the names to take (regular expressions,
 * matched against the whole name) and whether sub-folders are scanned too.
 */
public class BackgroundFilter {
	private final File root;
	private final Pattern[] patterns;
	private final boolean recursive;

	public BackgroundFilter(String rootPath, String[] namePatterns, boolean recursive) {
		this.root = new File(rootPath);
		this.patterns = new Pattern[namePatterns.length];
		for (int i = 0; i < namePatterns.length; i++) {
			patterns[i] = Pattern.compile(namePatterns[i]);
		}
		this.recursive = recursive;
	}

	public File getRoot() {
		return root;
	}

	public boolean isRecursive() {
		return recursive;
	}

	/**
	 * Whether the name matches one of the patterns.
	 */
	public boolean accept(String name) {
		for (int i = 0; i < patterns.length; i++) {
			if (patterns[i].matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}
}
