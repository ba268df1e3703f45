package com.zalrelix.commonutil.codec.json;

import java.util.NoSuchElementException;

/**
 * The path from the root to the node a handler callback is about. Each item has a tag: the member
 * name in an object, "[n]" in an array, null for the root. A position moves forward over the items
 * from the root.
 */
public interface IJsonPath {

	int currentIndex();

	String currentTag() throws NoSuchElementException;

	boolean isCurrentTag(String tag);

	String nextTag() throws NoSuchElementException;

	void movePos(int amount) throws NoSuchElementException, IllegalArgumentException;

	int getSizeRemain();

	boolean hasNext();

	boolean isPath(String path[]);

	int getOffsetInPath(boolean equals, String path[]);
}
