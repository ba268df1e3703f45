/*
 * Records where the parser is inside nested JSON as a stack of PathItems, together with a read
 * cursor, pos_current, that consumers move along the stack. push and pop build the stack: the
 * first push is an unnamed root, a level under an object takes the pending tag set by setTag, and
 * a level under an array takes that array's next index. Consumers reset the cursor to the root,
 * step it forward with movePos or nextTag, and compare the tags from the cursor onward against
 * expected name arrays.
 */
package com.zalrelix.commonutil.codec.json;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

final class JsonPathTracker implements IJsonPath {

	/**
	 * A single stack level, holding either a name tag or an array index; the root has neither, and
	 * its tag stays null.
	 */
	private static final class PathItem {

		public String getTag() {
			// An indexed item builds its tag lazily and caches it; for example, index 2 becomes
			// "[2]". An unnamed item keeps returning null.
			if (tag == null) {
				if (!unnamed) {
					StringBuilder sb = new StringBuilder();
					sb.append("[").append(String.valueOf(index)).append("]");
					tag = sb.toString();
				}
			}
			return tag;
		}

		public int getIndex() {
			return index;
		}

		public boolean isArray() {
			return this.array;
		}

		/**
		 * The pre-increment together with the starting value of -1 gives the first element index
		 * 0, then 1, and so on.
		 */
		int nextIndex() {
			return ++index;
		}

		PathItem(String tag_, boolean array_, boolean unnamed_) {
			tag = tag_;
			index = -1;
			array = array_;
			unnamed = unnamed_;
		}

		PathItem(int index_, boolean array_, boolean unnamed_) {
			tag = null;
			index = index_;
			array = array_;
			unnamed = unnamed_;
		}

		@Override
		public String toString() {
			return getTag();
		}

		private String tag;
		private int index;
		private boolean array;
		private boolean unnamed;
	}

	// ////////////////////////////////////////////////////////////////////////
	private PathItem getItem(int pos_) throws NoSuchElementException {
		if ((pos_ >= items.size()) || (pos_ < 0)) {
			throw new NoSuchElementException("Invalid position "
					+ pos_ + "; size=" + items.size());
		}
		return items.get(pos_);
	}

	public int currentIndex() {

		// Reads the item just before the cursor, and returns -1 when the cursor sits on the root.
		int pos = pos_current - 1;
		if (pos < 0)
			return -1;

		PathItem v = getItem(pos);

		return v.getIndex();
	}

	public String currentTag() {

		// Throws NoSuchElementException while the stack is empty.
		PathItem v = getItem(pos_current);

		return v.getTag();
	}

	public boolean isCurrentTag(String tag_) {

		if (null == tag_) {
			throw new NullPointerException("tag");
		}

		String s = currentTag();
		return tag_.equals(s);
	}

	public String nextTag() {

		// Go forward and Take
		movePos(1);

		return currentTag();
	}

	public void movePos(int amount_)
			throws NoSuchElementException,
			java.lang.IllegalArgumentException {

		// A negative amount is rejected and zero does nothing. With size 3 and cursor 0,
		// movePos(2) lands on 2, while movePos(3) throws and leaves the cursor unchanged.
		if (amount_ < 0) {
			throw new java.lang.IllegalArgumentException("Negative move offset: " + amount_);
		} else if (amount_ > 0) {

			int new_pos = pos_current + amount_;

			if (new_pos >= items.size()) {
				throw new NoSuchElementException(
						"Cannot move pointer with " + new_pos + ", current="
								+ pos_current + "; size=" + items.size());
			}

			pos_current = new_pos;
		}
	}

	public int getSizeRemain() {
		// Counts the items after the cursor; with size 3 and cursor 0 it gives 2, so
		// movePos(getSizeRemain()) jumps to the last item.
		return (items.size() - pos_current - 1);
	}

	public boolean hasNext() {
		return (pos_current < (items.size() - 1));
	}

	final int size() {
		return items.size();
	}

	final void reset() {
		// Reset always to top;
		pos_current = 0;
	}

	public boolean isPath(String path[]) {

		// An empty path makes getOffsetInPath return -1 and then counts as a match through the
		// final return, whatever the stack holds.
		int c = getOffsetInPath(true, path);
		if (c >= 0) {
			return (c == path.length - 1);
		}

		return (path.length <= 0);
	}

	/**
	 * Compares the tags from the cursor onward with path[0..] in order, where a null tag matches
	 * only a null entry. In equals mode the result is -1 on any mismatch or when the stack
	 * remainder is longer than the path. Otherwise the result is the index of the last element
	 * that matched. For example, with tags [null,"a","b"] and path {null,"a","x"} in prefix mode,
	 * the mismatch at position 2 gives 1.
	 */
	public int getOffsetInPath(boolean equals, String path[]) {

		if (null == path) {
			throw new NullPointerException("path");
		} else if (path.length <= 0) {
			return -1;
		}

		// The item under the cursor is counted as well.
		int nsize = (items.size() - pos_current);

		if ((equals) && (nsize > path.length))
			return -1;

		int i;
		for (i = 0; (i < nsize) && (i < path.length); ++i) {

			String instack = getItem(i + pos_current).getTag();

			if ((instack != null && instack.equals(path[i]) == false)
					|| (instack == null && null != path[i])) {
				return (equals) ? -1 : (i - 1);
			}
		}

		return i - 1;
	}

	// ////////////////////////////////////////////////////////////////////////
	final void setTag(String tag_) {
		// The pending name that the next level pushed under an object will take.
		if ((null == tag_) || (tag_.length() <= 0)) {
			throw new IllegalArgumentException("name");
		}
		this.tag = tag_;
	}
	final void clearTag() {
		this.tag = null;
	}
	
	void pushArray() {
		push(true);
	}

	void popA() {
		pop();
	}

	void pushObject() {
		push(false);
	}

	void popB() {
		pop();
	}
	
	void pushNamed() {
		push(false);
	}

	void popC() {
		pop();
	}

	/**
	 * The pending tag is read but not cleared here, so it stays in effect until setTag or clearTag
	 * changes it.
	 */
	private void push(boolean array) {

		PathItem lastItem = peek();

		if (null != lastItem) {
			if (lastItem.isArray() == false) {
				items.add(new PathItem(this.tag, array, false));
			} else {
				// Advances the parent array's counter, so sibling elements receive consecutive
				// indexes.
				items.add(new PathItem(lastItem.nextIndex(), array, false));
			}
		} else {
			items.add(new PathItem(null, array, true)); // Root
		}
	}

	private void pop() {
		// Does not adjust pos_current, and on an empty stack ArrayList.remove(-1) throws
		// IndexOutOfBoundsException.
		int lastIndex = items.size() - 1;
		items.remove(lastIndex);
	}

	private PathItem peek() {
		int lastIndex = items.size() - 1;
		if (lastIndex < 0) {
			return null;
		}
		return items.get(lastIndex);
	}

	@Override
	public String toString() {
		int items_size = items.size();
		StringBuilder sb = new StringBuilder((items_size * 16) + 10);
		sb.append('[').append(pos_current).append('/').append(items_size)
				.append("] '");
		sb.append('/');
		for (int i = 0; i < items_size; ++i) {
			// '^' marks the cursor; for example, with items root, "a", "b" and the cursor at 1,
			// the output is "[1/3] '/null/^a/b'".
			if (i == pos_current) {
				sb.append('^');
			}
			sb.append(items.get(i));
			if (i < (items_size - 1)) {
				sb.append('/');
			}
		}
		sb.append('\'');

		return sb.toString();
	}

	/**
	 * Index 0 holds the root and the last entry is the innermost level.
	 */
	private final List<PathItem> items;
	private int pos_current;
	private String tag;
	public JsonPathTracker() {
		items = new ArrayList<PathItem>();
		pos_current = 0;
		this.tag = null;
	}
}
