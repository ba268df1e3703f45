package com.zalrelix.eim.util;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.IEIMIdentify;

import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Enhancements for collection framework
 */
public final class EIMCollectionUtil {

	/**
	 * @return EMPTY
	 */
	@SuppressWarnings("unchecked")
	public static final <T> Enumeration<T> emptyEnumeration() {
		// One shared instance serves every element type. The cast holds for any T because it never
		// yields an element.
		return (Enumeration<T>) EMPTY;
	}

	/**
	 * @param enumeration
	 * @return Enumeration of the element names
	 */
	public static final <T extends IEIMIdentify> Enumeration<String> nameEnumeration(
			Enumeration<T> enumeration) {
		// Names are read lazily, one per nextElement call, from the wrapped enumeration.
		return new EnumerationNameAdapter<T>(enumeration);
	}

	/**
	 * @param collection
	 * @return Enumeration of the element names
	 */
	public static final <T extends IEIMIdentify> Enumeration<String> nameEnumeration(
			Collection<T> collection) {
		// The iterator is taken now, and elements are read only as the enumeration advances.
		return new IteratorNameEnumeration<T>(collection.iterator());
	}

	/**
	 * Create a set out of enumeration elements. <br>
	 * The returned set's iteration order is the order provided by the enumeration
	 * 
	 * @see #toSet(Enumeration, Comparator)
	 * @param enumeration
	 * @return The new set
	 */
	public static final <T> Set<T> toSet(final Enumeration<T> enumeration) {
		return toSet(enumeration, null);
	}

	/**
	 * Create a set out of enumeration elements.
	 * 
	 * @param enumeration
	 * @param comparator
	 *            An optional comparator
	 * @return The new set
	 */
	public static final <T> Set<T> toSet(final Enumeration<T> enumeration,
			final Comparator<T> comparator) {

		// With a comparator, order and uniqueness follow it, so elements it reports as equal are
		// kept once. Without one, insertion order and equals() decide.
		final Set<T> set = (null != comparator ? new TreeSet<T>(comparator)
				: new LinkedHashSet<T>());

		while (enumeration.hasMoreElements()) {
			final T element = enumeration.nextElement();
			// Duplicates are only logged, and the first occurrence stays in the set.
			if (false == set.add(element))
				EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.GLOBAL,
						"Element already exists: " + element);
		}

		return set;
	}

	/**
	 * @param elements
	 * @return
	 * @throws NullPointerException
	 */
	public static final <T> Set<T> setOf(final T... elements) {
		// A null element is rejected with its position, e.g. setOf(a, null) fails with "null
		// element on pos 1". Duplicates are logged and kept once, in first-seen order.
		final Set<T> set = new LinkedHashSet<T>(elements.length);

		for (int pos = 0; pos < elements.length; pos++) {
			final T element = elements[pos];
			if (null == element)
				throw new NullPointerException("null element on pos " + pos);
			if (false == set.add(element))
				EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.GLOBAL,
						"Element already exists: " + element);
		}

		return set;
	}

	/**
	 * Compare a section of the two arrays
	 * 
	 * @param array1
	 * @param offset1
	 * @param array2
	 * @param offset2
	 * @param length
	 * @return
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 */
	public static final boolean regionEquals(final byte[] array1,
			final int offset1, final byte[] array2, final int offset2,
			final int length) throws NullPointerException,
			IllegalArgumentException {

		// Length must be at least 1, so a zero-length comparison is rejected rather than reported
		// equal.
		if (0 >= length)
			throw new IllegalArgumentException("Invalid length " + length);

		if (0 > offset1)
			throw new IllegalArgumentException("Negative offset1: " + offset1);
		// Example: array1 of length 10 with offset1 8 and length 3 is rejected, since 8 + 3 > 10.
		if (array1.length < offset1 + length) {
			throw new IllegalArgumentException("Invalid offset/length1: "
					+ offset1 + '+' + length + '>' + array1.length);
		}

		if (0 > offset2)
			throw new IllegalArgumentException("Negative offset2: " + offset2);
		if (array2.length < offset2 + length) {
			throw new IllegalArgumentException("Invalid offset/length2: "
					+ offset2 + '+' + length + '>' + array2.length);
		}

		// The same array at the same offset equals itself without comparing bytes.
		if (array1 == array2 && offset1 == offset2)
			return true;

		if (array1 == null || array2 == null)
			return false;

		for (int ii = 0; ii < length; ii++)
			if (array1[ii + offset1] != array2[ii + offset2])
				return false;

		return true;
	}

	/**
	 * Compare two arrays
	 * 
	 * @param array1
	 * @param array2
	 * @return 0 = Equal <br>
	 *         1 if array1>array2 <br>
	 *         -1 if array1<array2
	 * @throws NullPointerException
	 */
	public static final int compareIntArrays(final int[] array1,
			final int[] array2) throws NullPointerException {
		int result = 0; // Equal

		// Lexicographic order. The first differing element decides, and the loop stops as soon as
		// result is set.
		for (int i = 0; i < array1.length && i < array2.length
				&& 0 == result; i++) {
			if (array1[i] < array2[i])
				result = -1;
			else if (array1[i] > array2[i])
				result = 1;
		}

		// With an equal common prefix the shorter array is smaller, e.g. {1,2} < {1,2,0}. Two
		// empty arrays give 0.
		if (0 == result) {
			if (array1.length < array2.length)
				result = -1;
			else if (array1.length > array2.length)
				result = 1;
		}

		return result;
	}

	/**
	 * Create
	 */
	private EIMCollectionUtil() {
		// Nothing to do
	}

	/**
	 * Enumeration without elements
	 */
	private final static class EmptyEnumeration<T> implements Enumeration<T> {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Enumeration#hasMoreElements()
		 */
		@Override
		public boolean hasMoreElements() {
			return false; // Always false
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Enumeration#nextElement()
		 */
		@Override
		public T nextElement() {
			throw new NoSuchElementException("Enumeration is empty");
		}
	}

	/**
	 * Enumerates the names of the elements of the given iterator
	 */
	private static final class IteratorNameEnumeration<T extends IEIMIdentify>
			implements Enumeration<String> {

		/**
		 * Create
		 * 
		 * @param iterator
		 */
		IteratorNameEnumeration(final Iterator<T> iterator) {
			this.iterator = iterator;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Enumeration#hasMoreElements()
		 */
		@Override
		public boolean hasMoreElements() {
			return iterator.hasNext();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Enumeration#nextElement()
		 */
		@Override
		public String nextElement() {
			// Each element's getName() is returned. A null element throws NullPointerException.
			final IEIMIdentify element = iterator.next();
			return element.getName();
		}

		private final Iterator<T> iterator;
	}

	/**
	 * Enumerates the names of the elements of the given enumeration
	 */
	private static final class EnumerationNameAdapter<T extends IEIMIdentify>
			implements Enumeration<String> {

		/**
		 * Create
		 * 
		 * @param enumeration
		 */
		EnumerationNameAdapter(final Enumeration<T> enumeration) {
			this.enumeration = enumeration;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Enumeration#hasMoreElements()
		 */
		@Override
		public boolean hasMoreElements() {
			return enumeration.hasMoreElements();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Enumeration#nextElement()
		 */
		@Override
		public String nextElement() {
			final IEIMIdentify element = enumeration.nextElement();
			return element.getName();
		}

		private final Enumeration<T> enumeration;
	}

	private final static EmptyEnumeration<?> EMPTY = new EmptyEnumeration<Object>();

}
