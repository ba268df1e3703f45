package com.zalrelix.filescan;

/**
 * Connects a scanner to its owner, which tells through it that the scan is to end.
 */
public class BackgroundFileAdapter {
	private volatile boolean ending = false;

	/**
	 * Asks the scanner to stop after the file it is at.
	 */
	public void scanEnding() {
		ending = true;
	}

	public boolean isEnding() {
		return ending;
	}
}
