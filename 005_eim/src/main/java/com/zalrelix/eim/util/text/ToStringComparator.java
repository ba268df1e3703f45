package com.zalrelix.eim.util.text;

import java.util.Comparator;

/**
 * <p>Compares objects by their string representation.
 */
public final class ToStringComparator<T> implements Comparator<T>
{
	private final boolean caseSensitive;
	
	/**
	 * @param caseSensitive true produces {@link String#compareTo(String)} evaluation, whereas false deploys {@link String#compareToIgnoreCase(String)}
	 */
	public ToStringComparator(final boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	@Override
	public int compare(final T o1, final T o2)
	{
		// Null arguments throw NullPointerException. Without case sensitivity, "Color" and "color"
		// compare as 0, which sorted sets treat as duplicates.
		return caseSensitive ? o1.toString().compareTo(o2.toString()) : o1.toString().compareToIgnoreCase(o2.toString());
	}
}
