/*
 * Builds human-readable, tab-indented text dumps for debug traces: hex strings, int and byte
 * arrays in fixed columns, object arrays, collections, maps, Swing attribute sets and element
 * trees, DOM nodes, geometry, class names and reflection listings of a class. Most formatters
 * append into a StringBuilder and return its text, and nested structures recurse through private
 * add helpers that take an indent level of one tab per level. When a description is given it is
 * printed first, and the data below it is usually indented one level deeper. The class holds no
 * state but the line separator and cannot be instantiated.
 */
package com.zalrelix.dev;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Debug utilities providing means for cleaner code not polluted by debug trace statements */
public final class JMFDbg {
	private JMFDbg() {
	}

	/**
	 * Ends every line these dumps produce; it is a plain newline on all platforms, not the system
	 * line separator.
	 */
	private static String LINE_SEPAR = "\n";

	/**
	 * Returns one tab per level, so level 3 gives three tabs; zero or a negative level yields an
	 * empty string instead of failing on a negative array size.
	 */
	public static String toStringIndent(int level) {
		if (level <= 0)
			return "";
		return new String(fillChar('\t', level));
	}

	private static char[] fillChar(char charDup, int count) {
		char[] chars = new char[count];
		Arrays.fill(chars, charDup);
		return chars;
	}

	/**
	 * Writes indent, text and separator, so each line added this way is complete; callers pass
	 * level 0 with empty text just to end a line already started.
	 */
	public static void addLine(StringBuilder out, String text, int levelStart) {
		out.append(toStringIndent(levelStart)).append(text).append(LINE_SEPAR);
	}

	public static String toHex(int value) {
		return toHex(value, 8);
	}

	/**
	 * Padding is a minimum width, not a cap: toHex(0x1FF, 2) gives 0x1FF. A negative value prints
	 * in unsigned two's-complement form, so -1 with padding 8 gives 0xFFFFFFFF.
	 */
	public static String toHex(int value, int padding) {
		if ((2 != padding) && (4 != padding) && (8 != padding))
			throw new IllegalArgumentException("Padding should be 2, 4 or 8");
		return String.format("0x%1$0" + padding + "X", value);
	}

	/**
	 * Reuses the Map overload because Properties is a Map, so the properties appear in the order
	 * its entry set yields them.
	 */
	public static String toStringSystemProps() {
		try {
			Properties props = System.getProperties();
			return toString("JRE Properties:" + LINE_SEPAR, props, 1);
		} catch (SecurityException exp) {
			return "No permissions to access system properties!";
		}
	}

	/**
	 * Reads the memory figures in bytes at the moment of the call; each line starts with one tab
	 * and no heading line is added.
	 */
	public static String toStringDynamicParams() {
		Runtime runtime = Runtime.getRuntime();
		StringBuilder buffer = new StringBuilder();
		buffer.append("\tFree memory: ").append(runtime.freeMemory()).append(LINE_SEPAR);
		buffer.append("\tTotal memory: ").append(runtime.totalMemory()).append(LINE_SEPAR);
		buffer.append("\tProcessors: ").append(runtime.availableProcessors()).append(LINE_SEPAR);
		return buffer.toString();
	}

	/**
	 * Lays out data from offset for length values in rows that fit an 80-character console, each
	 * value right-aligned in widthElem chars and zero-padded in hex. widthElem must be 1 to 8 for
	 * hex and 1 to 11 for decimal, the widest 32-bit int in each radix; anything else throws
	 * IllegalArgumentException.
	 */
	public static String toString(String description, int[] data, int offset, int length,
			int levelStart, int widthElem, boolean toHex) {
		if ((widthElem <= 0) || (toHex && (widthElem > 8)) || (!toHex && (widthElem > 11)))
		{
			throw new IllegalArgumentException("Invalid precision: " + widthElem);
		}
		int countWidth = 80;
		// Each value takes one extra char for the separating space: width 8 gives floor(80/9) = 8
		// columns, width 11 gives floor(80/12) = 6.
		int countCol = (int) Math.floor(((double) countWidth) / (widthElem + 1));
		StringBuilder strBuff = new StringBuilder();

		// The description gets its own line and the data moves one level deeper; with null data
		// only "null" follows it.
		if (null != description) {
			addLine(strBuff, description, levelStart++); // print description, shift the
															// levelStart down to the data
			if (null == data) {
				strBuff.append("null");
				return strBuff.toString();
			}
		}

		if (null == data)
			return strBuff.append("null").toString();
		// An offset equal to data.length is accepted and prints no values; a too-long length is
		// then clamped, e.g. length 10 at offset 4 of a 6-element array becomes 2.
		if (offset > data.length)
			throw new IllegalArgumentException("Invalid offset/length" + offset + '/' + data.length);
		if (offset + length > data.length)
			length = data.length - offset;
		// Hex pads with zeros and decimal with spaces; a negative int in hex prints as 32-bit
		// two's complement, e.g. -1 as FFFFFFFF.
		String strFormat = (toHex ? ("%1$0" + widthElem + 'X') : ("%1$" + widthElem + 'd'));
		for (int ind = offset; ind < offset + length; ind++) {
			boolean isEnd = (ind >= offset + length - 1);
			// remainder counts the values printed so far modulo countCol; with 8 columns it
			// reaches 0 after the 8th, 16th and later values, which breaks the row and indents the
			// next one, while the last value gets neither space nor newline.
			int remainder = (ind - offset + 1) % countCol;
			int valueCur = data[ind];
			String strVal = String.format(strFormat, valueCur);
			if (ind == offset)
				strBuff.append(toStringIndent(levelStart));
			strBuff.append(strVal);
			if (!isEnd) {
				if (remainder == 0) {
					strBuff.append(LINE_SEPAR);
					strBuff.append(toStringIndent(levelStart));
				} else
					strBuff.append(' ');
			}
		}

		return strBuff.toString();
	}

	/**
	 * Dumps the whole array from index 0 at level 0; null data passes length 0 and prints "null".
	 */
	public static String toString(String description, int[] data, boolean toHex) {
		// 80 - width of the typical console
		// 11 - decimal length of signed integer
		return toString(description, data, 0, (null != data) ? data.length : 0, 0,
				(toHex ? 8 : 11), toHex);
	}

	/**
	 * Produces a classic dump of 16 bytes per row, as hex or signed decimal values, followed by
	 * the same bytes as ASCII. Offset and count are checked and clamped as in the int overload.
	 */
	public static String toString(String description, byte[] data, int offset, int count,
			int levelStart, boolean toHex) {
		int countCol = 16;
		// Three chars per hex value, two digits plus a space; this sizes the row buffer and the
		// padding of a short last row.
		int countGap = ((countCol >= 10) ? 3 : 2);
		StringBuilder strBuff = new StringBuilder();

		if (null != description) {
			addLine(strBuff, description, levelStart++); // print description, shift the
															// levelStart down to the data
			if (null == data) {
				strBuff.append("null");
				return strBuff.toString();
			}
		}

		if (null == data)
			return strBuff.append("null").toString();
		if (offset > data.length)
			throw new IllegalArgumentException("Invalid offset/length" + offset + '/' + data.length);
		if (offset + count > data.length)
			count = data.length - offset;

		StringBuilder hexBuf = new StringBuilder(countCol * countGap);
		StringBuilder charBuf = new StringBuilder(countCol);
		for (int ind = offset; ind < offset + count; ind++) {
			byte ch = data[ind];
			// Formatter treats a negative Byte as unsigned, so -1 prints FF in hex, while the
			// decimal branch keeps the sign and prints -1.
			String strVal = toHex ? String.format("%1$02X", ch) : String.valueOf(ch);
			hexBuf.append(strVal).append(' ');
			charBuf.append((ch >= ' ') && (ch <= '~') ? (char) ch : '.'); // non-printable
																		// characters are shown
																		// as '.'

			// print the strBuffer when it is filled
			boolean isEnd = (ind >= offset + count - 1);
			// A row is flushed after every 16th byte or at the last byte; only a short final row
			// needs the padding below.
			int remainder = ((ind - offset + 1) % countCol);
			if ((remainder == 0) || isEnd) {
				// Pads a short last row so the character column lines up with full rows; each
				// missing byte costs countGap (3) chars. E.g. 5 bytes leave 15 chars in hexBuf plus
				// (16-5)*3+1 = 34 spaces, 49 in all, the same as 48 + 1 for a full row.
				strBuff.append(toStringIndent(levelStart)).append(hexBuf.toString())
						.append(fillChar(' ',
								0 == remainder ? 1 : (countCol - remainder) * countGap + 2 - 1))
						.append(charBuf);
				if (!isEnd) {
					strBuff.append(LINE_SEPAR);
					// New buffers start the next row; the last row keeps its buffers because
					// nothing follows, and the dump ends without a trailing newline.
					hexBuf = new StringBuilder(countCol * countGap);
					charBuf = new StringBuilder(countCol);
				}
			}
		}

		return strBuff.toString();
	}

	public static String toString(String description, byte[] data, boolean toHex) {
		return toString(description, data, 0, (null != data) ? data.length : 0, 0, toHex);
	}

	/**
	 * Each element becomes an "index=value" line ending with the separator, with null elements
	 * shown as "null". An empty or null array prints "<empty>" or "<null>" on the description's
	 * own line, which is why the indent deepens only when there are elements.
	 */
	public static String toString(String description, Object[] data, int levelStart) {
		StringBuilder out = new StringBuilder();

		if (null != description) {
			out.append(toStringIndent(levelStart)).append(description);
			if ((null != data) && (data.length > 0)) {
				out.append(LINE_SEPAR);
				++levelStart; // don't shift the levelStart down, if there is no data
			}
		}

		if (null != data) {
			if (data.length > 0) {
				for (int id = 0; id < data.length; id++) {
					Object objCur = data[id];
					addLine(out, id + "=" + objCur, levelStart);
				}
			} else
				out.append("<empty>");
		} else
			out.append("<null>");

		return out.toString();
	}

	/**
	 * Unlike the array form, items are joined by separators with none after the last, and id
	 * advances only when another item follows, so numbering runs 0, 1, 2. The iterator is consumed
	 * by the call.
	 */
	private static String toString(String description, Iterator<?> it, int levelStart) {
		StringBuilder out = new StringBuilder();

		if (null != description) {
			out.append(toStringIndent(levelStart)).append(description);
			if (it.hasNext()) {
				out.append(LINE_SEPAR);
				++levelStart; // don't shift the levelStart down, if there is no data
			}
		}

		// print Collection
		if (false == it.hasNext())
			out.append("<empty>");
		else {
			int id = 0;
			while (it.hasNext()) {
				out.append(toStringIndent(levelStart)).append(id).append("=");
				out.append(it.next());
				if (it.hasNext()) {
					out.append(LINE_SEPAR);
					id++;
				}
			}
		}

		return out.toString();
	}

	/**
	 * A null collection yields the description directly followed by "null", without indentation.
	 */
	public static String toString(String description, Collection<?> collection,
			int levelStart) {
		if (null != collection)
			return toString(description, collection.iterator(), levelStart);
		return (null != description ? description : "") + "null";
	}

	/**
	 * Entries are indented at levelStart+1, one deeper than the description shift, and array,
	 * collection or map values recurse at levelStart+2 on their own lines. Entries follow the
	 * map's iteration order; a null map prints "null" and an empty one "<empty>".
	 */
	public static String toString(String description, Map<?, ?> map, int levelStart) {
		StringBuilder out = new StringBuilder();

		if (null != description) {
			out.append(toStringIndent(levelStart)).append(description);
			if ((null != map) && (map.size() > 0)) {
				out.append(LINE_SEPAR);
				++levelStart; // don't shift the levelStart down, if there is no data
			}
		}

		if (null != map) {
			if (map.size() > 0) {
				Set<?> entries = map.entrySet();
				Iterator<?> it = entries.iterator();
				while (it.hasNext()) {
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
					out.append(toStringIndent(levelStart + 1)).append(entry.getKey()).append("=");
					Object value = entry.getValue();
					if (value instanceof Object[]) {
						out.append(LINE_SEPAR);
						out.append(toString(null, (Object[]) value, levelStart + 2));
					} else if (value instanceof Collection) {
						out.append(LINE_SEPAR);
						out.append(toString(null, (Collection<?>) value, levelStart + 2));
						if (it.hasNext())
							out.append(LINE_SEPAR);
					} else if (value instanceof Map) {
						out.append(LINE_SEPAR);
						out.append(toString(null, (Map<?, ?>) value, levelStart + 2));
						if (it.hasNext())
							out.append(LINE_SEPAR);
					} else {
						// A newline follows each value but the last; a nested array's own output
						// already ends with one.
						out.append(entry.getValue());
						if (it.hasNext())
							out.append(LINE_SEPAR);
					}
				}
			} else
				out.append("<empty>");
		}

		else
			out.append("null");

		return out.toString();
	}

	/**
	 * With both description and set null the result is empty; a null set with a description prints
	 * "null" after the description line.
	 */
	public static final String toString(String description, AttributeSet set, int levelStart) {
		StringBuilder buf = new StringBuilder();
		if (null != description) {
			addLine(buf, description, levelStart);
			if (null == set)
				buf.append("null");
			else
				levelStart++;
		}
		if (null != set) {
			addAttributes(buf, set, levelStart);
		}
		return buf.toString();
	}

	/**
	 * Each attribute becomes a "# key=value [KeyClass/ValueClass]" line; a value that is itself an
	 * AttributeSet is shown as <complex>: and its own attributes follow one level deeper,
	 * recursing to any depth.
	 */
	private static void addAttributes(StringBuilder buf, AttributeSet set, int levelIndent) {
		Enumeration<?> attrNames = set.getAttributeNames();
		if (false == attrNames.hasMoreElements()) {
			buf.append(toStringIndent(levelIndent))
					.append("# ")
					.append("<empty>")
					.append(LINE_SEPAR);
		}
		while (attrNames.hasMoreElements()) {
			Object key = attrNames.nextElement();
			Object value = set.getAttribute(key);
			buf.append(toStringIndent(levelIndent)).append("# ").append(key).append("=");
			if (value instanceof AttributeSet)
				buf.append("<complex>:");
			else
				buf.append(value);
			// add class names
			buf.append(" [").append(getClassNameLast(key.getClass())).append('/')
					.append(getClassNameLast(value.getClass())).append(']');
			if (value instanceof AttributeSet) {
				buf.append("; attributes:").append(LINE_SEPAR);
				addAttributes(buf, (AttributeSet) value, levelIndent + 1);
			} else
				buf.append(LINE_SEPAR);
		}
	}

	/**
	 * A null element throws NullPointerException before any output is built.
	 */
	public static final String toString(String description, Element element,
			boolean toAddChildren, boolean toAddAttributes, int levelStart) {
		if (null == element)
			throw new NullPointerException("element");
		StringBuilder buf = new StringBuilder();
		if (null != description) {
			addLine(buf, description, levelStart);
			levelStart++;
		}
		addElement(buf, element, toAddChildren, toAddAttributes, levelStart);
		return buf.toString();
	}

	/**
	 * Writes a "* name [Class]: offsets: [start,end]" header, then optionally the attributes two
	 * levels deeper, the text of a leaf element, and, if asked, each child one level deeper,
	 * recursing through the whole subtree.
	 */
	private static void addElement(StringBuilder buf, Element element, boolean toAddChildren,
			boolean toAddAttributes, int levelIndent) {
		buf.append(toStringIndent(levelIndent)).append("* ")
				.append(null != element.getName() ? element.getName() : "???")
				.append(" [").append(getClassNameLast(element.getClass()));
		int startOffset = element.getStartOffset();
		int endOffset = element.getEndOffset();
		buf.append("]: offsets: [").append(startOffset).append(",").append(endOffset).append("]");
		// add attributes
		if (toAddAttributes) {
			// Level 0 only ends the header line; the attributes carry their own indentation.
			addLine(buf, "; attributes:", 0);
			AttributeSet set = element.getAttributes();
			addAttributes(buf, set, levelIndent + 2);
		} else
			addLine(buf, "", 0);

		if (element.isLeaf()) {
			Document doc = element.getDocument();
			try {
				// Only leaves print text, capped at the first 512 chars; the end offset is
				// exclusive, so the length is end minus start.
				String text = doc.getText(startOffset, endOffset - startOffset);
				buf.append(toStringIndent(levelIndent + 2)).append("text='")
						.append(text, 0, Math.min(512, text.length()));
				addLine(buf, "'", 0);
			} catch (BadLocationException e) {
				buf.append("!Cannot get text!");
			}
		}

		if (toAddChildren) {
			int count = element.getElementCount();
			for (int i = 0; i < count; i++) {
				Element elementChild = element.getElement(i);
				addElement(buf, elementChild, toAddChildren, toAddAttributes, levelIndent + 1);
			}
		}
	}

	/**
	 * Dumps the document's default root element with all its children; no other root of the
	 * document is visited.
	 */
	public static final String toString(String description, Document doc, boolean toAddAttributes,
			int levelIndent) {
		Element root = doc.getDefaultRootElement();
		return toString(description, root, true, toAddAttributes, levelIndent);
	}

	// Node
	public static final String toString(String description, Node node, int levelStart) {
		StringBuilder out = new StringBuilder();

		if (null != description) {
			addLine(out, description, levelStart);
			levelStart++; // shift the levelStart down to the data
		}
		addNode(out, node, levelStart);

		return out.toString();
	}

	/**
	 * Prints the node name, its attributes one level deeper, then recurses into each child one
	 * level deeper, so text and comment nodes also appear under their DOM names.
	 */
	private static final void addNode(StringBuilder out, Node node, int levelStart) {
		addLine(out, node.getNodeName(), levelStart);
		if (node.hasAttributes()) {
			NamedNodeMap listAttrib = node.getAttributes();
			addAttributes(out, listAttrib, levelStart + 1);
			// The attribute helper leaves its last attribute line unterminated; this separator
			// ends it.
			out.append(LINE_SEPAR);
		}
		// add children
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node nodeCur = children.item(i);
			addNode(out, nodeCur, levelStart + 1);
		}
	}

	/**
	 * Attributes print as name=value lines with no separator after the last; an empty map prints
	 * "<empty>" on the description's line.
	 */
	public static final String toString(String description, NamedNodeMap listAttr, int levelStart) {
		StringBuilder out = new StringBuilder();

		if (null != description) {
			out.append(toStringIndent(levelStart)).append(description);
			if (listAttr.getLength() > 0) {
				out.append(LINE_SEPAR);
				++levelStart; // don't shift the levelStart down, if there is no data
			}
		}

		addAttributes(out, listAttr, levelStart);

		return out.toString();
	}

	private static final void addAttributes(StringBuilder out, NamedNodeMap listAttr, int levelStart) {
		int count = listAttr.getLength();
		if (0 >= count)
			out.append("<empty>");
		else {
			for (int i = 0; i < count; i++) {
				Node nodeAttr = listAttr.item(i);
				out.append(toStringIndent(levelStart))
						.append(nodeAttr.getNodeName())
						.append("=")
						.append(nodeAttr.getNodeValue());
				if (i < count - 1)
					out.append(LINE_SEPAR);
			}
		}
	}

	/**
	 * Prints position then size, e.g. x=1, y=2, width=3, height=4 gives "[1x2,3x4]"; the indent
	 * comes first even without a description.
	 */
	public static String toString(String description, Rectangle rect, int levelStart) {
		StringBuilder out = new StringBuilder();
		out.append(toStringIndent(levelStart));
		if (null != description)
			out.append(description);
		if (null != rect) {
			out.append('[').append(rect.x).append('x').append(rect.y).append(',')
					.append(rect.width).append('x').append(rect.height).append(']');
		} else
			out.append("null");
		return out.toString();
	}

	/**
	 * Uses the Rectangle layout without brackets, e.g. width 640 and height 480 give "640x480".
	 */
	public static String toString(String description, Dimension size, int levelStart) {
		StringBuilder out = new StringBuilder();
		out.append(toStringIndent(levelStart));
		if (null != description)
			out.append(description);
		if (null != size) {
			out.append(size.width).append('x').append(size.height);
		} else
			out.append("null");
		return out.toString();
	}

	/**
	 * Keeps the last depth dot-separated segments of a name. For "a.b.C" with depth 1 the loop
	 * cuts to "a.b" with idx on the last dot, giving "C"; with depth 2 it cuts again to "a" with
	 * idx on the first dot, giving "b.C". Each cut is a prefix, so idx stays valid in
	 * fullClassName. Depth 0, a name without dots or a depth beyond the number of dots returns the
	 * whole name.
	 */
	public static String getClassNameShorten(String fullClassName, int depth) {
		if (null == fullClassName)
			return "null";

		String res = fullClassName;
		int idx = -1;
		for (int i = 0; i < depth; i++) {
			idx = res.lastIndexOf('.');
			if ((idx > 0) && (idx < res.length()))
				res = res.substring(0, idx);
			else
				break;
		}
		// add back the last sub-package
		if ((idx < 0) || (idx >= fullClassName.length() - 1))
			res = fullClassName;
		else
			res = fullClassName.substring(idx + 1);
		return res;
	}

	public static String getClassNameShorten(Class className, int nameDepth) {
		return getClassNameShorten(className.getName(), nameDepth);
	}

	public static String getClassNameLast(Class className) {
		return getClassNameShorten(className.getName(), 1);
	}

	public static String toString(Object object) {
		return toString(object, false);
	}

	public static String toString(Object object, boolean toAddClass) {
		if (null == object)
			return "null";
		int hashCode = System.identityHashCode(object);
		return (toAddClass ? getClassNameLast(object.getClass()) : "") + '@' + toHex(hashCode);
	}

	/**
	 * Lists constructors, methods and fields, each chosen section through the Object[] overload
	 * one level deeper. onlyPublic switches from the declared members of any access to the public
	 * ones, which for methods and fields include inherited members. The description is neither
	 * indented nor terminated, so it shares a line with the class name.
	 */
	public static String toString(String description, Class classTrace,
			boolean onlyPublic, boolean traceConstuctors, boolean traceMethods, boolean traceFields,
			int startLevel) {
		StringBuilder buffer = new StringBuilder();
		if (null != description)
			buffer.append(description);
		addLine(buffer, classTrace.getName() + " (" + toHex(classTrace.hashCode()) + ")",
				startLevel);
		try {
			// Constructor
			if (traceConstuctors) {
				Constructor[] list;
				String tempDescr;
				if (onlyPublic) {
					list = classTrace.getConstructors();
					tempDescr = "Public Constructors ";
				} else {
					list = classTrace.getDeclaredConstructors();
					tempDescr = "All Constructors ";
				}
				buffer.append(toString(tempDescr + list.length, list, startLevel + 1));
			}
			// Methods
			if (traceMethods) {
				Method[] list;
				String tempDescr;
				if (onlyPublic) {
					list = classTrace.getMethods();
					tempDescr = "Public Methods ";
				} else {
					list = classTrace.getDeclaredMethods();
					tempDescr = "All Methods ";
				}
				buffer.append(toString(tempDescr + list.length, list, startLevel + 1));
			}
			// Fields
			if (traceFields) {
				Field[] list;
				String tempDescr;
				if (onlyPublic) {
					list = classTrace.getFields();
					tempDescr = "Public Fields ";
				} else {
					list = classTrace.getDeclaredFields();
					tempDescr = "All Fields ";
				}
				buffer.append(toString(tempDescr + list.length, list, startLevel + 1));
			}

		} catch (SecurityException e) {
			// A SecurityException from reflection is logged, and the sections built so far are
			// still returned.
			JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, e);
		}

		return buffer.toString();
	}

	/**
	 * Renders desc, then key=value and both short class names in brackets, e.g. "k=1
	 * [String/Integer]"; a null desc adds nothing, and a null key or value shows "null" in both
	 * places.
	 */
	public static final String toString(String desc, Object key, Object value) {
		return (null != desc ? desc : "") + key + '=' + value +
				" [" + (null != key ? getClassNameLast(key.getClass()) : "null") + '/' +
				(null != value ? getClassNameLast(value.getClass()) : "null") + ']';
	}

}
