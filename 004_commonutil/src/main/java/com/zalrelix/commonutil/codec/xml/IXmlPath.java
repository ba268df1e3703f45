package com.zalrelix.commonutil.codec.xml;

import java.util.NoSuchElementException;

/**
 * The tags from the document root to the current element of a SAX parse, with a position that
 * moves forward from the root (position 0).
 */
public interface IXmlPath {

	String currentTag() throws NoSuchElementException;

	boolean isCurrent(String tag);

	String nextTag() throws NoSuchElementException;

	String movePos(int move) throws NoSuchElementException, IllegalArgumentException;

	int getSizeRemain();

	boolean hasNext();

	boolean isPath(String[] path);

	int getOffsetInPath(boolean pathFit, String[] path);
}
