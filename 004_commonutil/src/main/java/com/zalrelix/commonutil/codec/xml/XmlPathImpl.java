/*
 * Keeps the chain of element names from the root, at index 0, down to the element being parsed;
 * addTag and removeLastTag push and pop names as SAX start and end events arrive. A separate read
 * pointer, position, starts at the root and only moves forward through movePos or nextTag, until
 * reset puts it back. currentTag, hasNext, getSizeRemain and the path matching all read relative
 * to that pointer.
 */
package com.zalrelix.commonutil.codec.xml;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.xml.sax.SAXException;

/**
 * 存储Xml SAX文档中标签到根节点的路径.
 *
 */
final class XmlPathImpl implements IXmlPath {

	private final List<String> tags;
	private int position = 0;

	protected XmlPathImpl() {

		tags = new LinkedList<String>();
	}

	/**
	 * Throws for any index outside the list, which includes every call on an empty path.
	 */
	private String tagAt(int index) throws NoSuchElementException {

		String result;
		if (index < tags.size() && index >= 0) { // 第0个是根.
			result = tags.get(index);
		} else {
			throw new NoSuchElementException("Invalid position " + index + "; size=" + tags.size());
		}

		return result;
	}

	// IXmlPath.

	@Override
	public String currentTag() {
		return tagAt(position);
	}

	@Override
	public boolean isCurrent(String tag) {
		if (null == tag) {
			throw new NullPointerException("tag");
		}
		String current = currentTag();
		return current.equals(tag);
	}

	@Override
	public String nextTag() {
		return movePos(1);
	}

	@Override
	public String movePos(int move) throws NoSuchElementException, IllegalArgumentException {

		// A move of 0 returns the current tag without moving. A target past the last tag throws
		// and leaves position unchanged: with tags root/a/b at position 0, movePos(2) lands on b
		// and movePos(3) throws.
		if (move < 0) {
			throw new IllegalArgumentException("Negative move offset: " + move);

		} else if (move > 0) {
			int newPos = position + move;
			if (newPos >= tags.size()) {
				throw new NoSuchElementException("Cannot move pointer with " + newPos + ", current=" + position + "; size=" + tags.size());
			}

			position = newPos;
		}

		// NOTE: 从当前位置获取最新值.
		return currentTag();
	}

	@Override
	public int getSizeRemain() {
		// Counts the tags after the pointer; three tags with position 0 leave 2.
		return tags.size() - position - 1; // 第0个是根.
	}

	@Override
	public boolean hasNext() {
		return position < tags.size() - 1; // 第0个是根.
	}

	/** 标签总数(包含根标签). */
	final int size() {
		return tags.size();
	}

	// create.
	final void addTag(String tag) throws SAXException {

		if (null == tag || tag.length() <= 0) {
			throw new SAXException("Invalid tag on start : " + tag);
		}

		tags.add(tag);
	}

	final void removeLastTag(String endTag) throws SAXException {

		// Must follow a matching addTag; a mismatch throws and leaves the list unchanged. The
		// pointer is not adjusted here.
		int last = tags.size() - 1;
		String endCurrent = tags.get(last);
		if (false == endCurrent.equals(endTag)) {
			// super internal error.
			throw new SAXException("Do not match current last element: " + endCurrent + '/' + endTag);
		}

		tags.remove(last);
	}

	/** (For feature, internal) Reset pointer position. */
	final void reset() {

		this.position = 0;
	}

	@Override
	public boolean isPath(String[] path) {

		// An exact match means the path covers every tag from the pointer to the end. With tags
		// r/a/b at position 0, {r,a,b} gives offset 2, which equals length-1, so it is true.
		// {r,a,b,c} also gives offset 2, so it is false. A negative offset counts as a match only
		// for an empty path.
		int offset = getOffsetInPath(true, path);
		boolean result;
		if (offset >= 0) {
			result = (offset == path.length - 1);
		} else { // negative.
			result = (path.length <= 0);
		}

		return result;
	}

	/**
	 * 获取指定路径位置与当前位置的偏移值.
	 * 
	 * 当前路径:			/a/b/c/d/e/f
	 * 
	 * 给定路径:			/a/b
	 * 偏移值:			1  当前路径在给定路径的位置是1
	 * 
	 * 给定路径:			/a/b/x/y/x
	 * 相等前缀长度:		2  当前路径与给定路径的最长前缀为/a/b(由于下一项不相等)
	 * 偏移长度@精确性: 	-1 (指定要求精确路径)
	 * 偏移长度@宽松: 	1  (仅前缀路径相等即可)
	 * 
	 * 给定路径:			/g/h/z
	 * 最长前缀:			无
	 * 结果:				-1 (路径不能命中)
	 *
	 * @param pathFit 如果为true，则要求路径完全命中；否则仅要求指定路径是当前路径的前缀即可.
	 */
	public int getOffsetInPath(boolean pathFit, String[] path) {

		if (null == path) {
			throw new NullPointerException("path");
		}

		int result = -1;
		if (path.length <= 0) { // 长度为零，路径无效.
			return result;
		}

		// path[0] is compared with the tag at the pointer, not with the root, so paths are
		// relative to position.
		final int countLengthRemain = tags.size() - position; // 余下路径长度.
		// In exact mode, a path shorter than the remaining tags can never fit.
		if (pathFit && countLengthRemain > path.length) {
			return result;
		}

		int offset = 0;
		while (offset < countLengthRemain && offset < path.length) {

			String currentOffset = this.tagAt(offset + position);
			if (false == currentOffset.equals(path[offset])) {
				if (pathFit) {
					return result;

				} else {
					// Loose mode returns the index of the last matching entry: remaining a/b/c
					// with path {a,x} gives 0, and a mismatch on the first entry gives -1.
					result = offset - 1;
					return result;
				}
			}
			offset++;
		}

		result = offset - 1;
		return result;
	}

	// override Object.

	@Override
	public String toString() {

		final int countTag = tags.size();
		int lengthInit = 10 + countTag * 16;

		StringBuilder result = new StringBuilder(lengthInit);
		// The format is "[position/count] '/r/^a/b'", where ^ marks the tag at the pointer; tags
		// r/a/b at position 1 give "[1/3] '/r/^a/b'".
		result.append('[').append(position).append('/').append(countTag).append("] '");

		result.append('/');
		for (int i = 0; i < countTag; i++) {

			if (i == position) { // first index is XmlPath.ROOT.
				result.append('^');
			}
			result.append(tags.get(i));

			if (i < countTag - 1) {
				result.append('/');
			}
		}
		result.append('\'');
		return result.toString();
	}
}
