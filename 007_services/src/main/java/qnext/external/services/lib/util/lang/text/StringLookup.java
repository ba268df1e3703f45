package qnext.external.services.lib.util.lang.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Values looked up by string keys, exactly or by prefix, with or without case.
 */
public class StringLookup {
	/** The whole key must match; without it a key that starts with the text matches. */
	public static final int EXACT_MATCH = 1;
	public static final int IGNORE_CASE = 2;

	private final List<String> keys = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	/**
	 * A key put again replaces the value it had.
	 */
	public void put(String key, Object value) {
		int index = keys.indexOf(key);
		if (index < 0) {
			keys.add(key);
			values.add(value);
		} else {
			values.set(index, value);
		}
	}

	/**
	 * Searches the keys in the order they were put, from index start, for one matching text under
	 * flags, and returns its value, or null. With last the final match is returned instead of the
	 * first.
	 */
	public Object find(String text, int flags, int start, boolean last) {
		if (null == text) {
			return null;
		}
		boolean exact = 0 != (flags & EXACT_MATCH);
		boolean ignoreCase = 0 != (flags & IGNORE_CASE);
		Object result = null;
		for (int i = Math.max(0, start); i < keys.size(); i++) {
			String key = keys.get(i);
			boolean match = exact ? key.regionMatches(ignoreCase, 0, text, 0, Math.max(key.length(), text.length())) && key.length() == text.length()
					: text.length() <= key.length() && key.regionMatches(ignoreCase, 0, text, 0, text.length());
			if (match) {
				result = values.get(i);
				if (!last) {
					break;
				}
			}
		}
		return result;
	}
}
