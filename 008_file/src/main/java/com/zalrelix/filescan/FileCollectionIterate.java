package com.zalrelix.filescan;

/**
 * Visits the entries of a scanner's index: startProcess first, then process for each entry until
 * it returns false.
 */
public interface FileCollectionIterate {
	public void startProcess();

	/**
	 * False stops the visit.
	 */
	public boolean process(FileEntry fileEntry);

	/**
	 * Called by the visitor's owner once it is done; true when the visit was cancelled.
	 */
	public boolean finishProcess();
}
