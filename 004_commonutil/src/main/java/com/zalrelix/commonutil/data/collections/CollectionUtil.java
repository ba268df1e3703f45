package com.zalrelix.commonutil.data.collections;

import com.zalrelix.commonutil.dev.ILogger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static class with collection helper methods
 *
 *
 */
public final class CollectionUtil
{
	/**
	 * Static logger
	 */
	private final static ILogger logger = com.zalrelix.commonutil.dev.CommonUtilLog.getLogger();

	/**
	 * An optimal, reusable empty enumeration
	 */
	private final static Enumeration<?> EMPTY_ENUMERATION = new EmptyEnumeration();

	/**
	 * An optimal, reusable empty iterator
	 */
	private final static Iterator<?> EMPTY_ITERATOR = new EmptyIterator();

	/**
	 * Utility class - prevent instantiation
	 */
	private CollectionUtil()
	{

	}

	/**
	 * Convert an enumeration to a Set
	 *
	 * @param <T> The type of objects in the enumeration
	 * @param enumeration The enumeration to convert to set
	 * @return The set converted
	 * @throws NullPointerException In case of a null parameter passed
	 *
	 */
	public static final <T> Set<T> enumeration2Set(Enumeration<T> enumeration) throws NullPointerException
	{
		// A null comparator gives an insertion-ordered set, so the enumeration order is kept.
		return CollectionUtil.enumeration2Set(enumeration, null);
	}

	/**
	 * Convert an enumeration to a set
	 *
	 * @param <T> The type of objects in the enumeration
	 * @param enumeration The enumeration to convert to a set
	 * @param comparator The comparator to use with elements of the set, may be
	 * null to keep the enumeration order
	 * @return The set converted
	 * @throws NullPointerException In case of passing a null enumeration
	 *
	 */
	public static final <T> Set<T> enumeration2Set(Enumeration<T> enumeration, Comparator<T> comparator) throws NullPointerException
	{
		// Checked up front so a null fails with the parameter name before any set is built.
		if (null == enumeration)
		{
			throw new NullPointerException("enumeration");
		}

		// Create set
		Set<T> set = null != comparator ? new TreeSet<T>(comparator) : new LinkedHashSet<T>();

		// Fill set
		while (enumeration.hasMoreElements())
		{
			// The enumeration is consumed here and is exhausted once this method returns.
			T obj = enumeration.nextElement();

			// Check element already picked
			if (false == set.add(obj))
			{
				// A duplicate keeps the first occurrence and only traces a warning. With a
				// comparator, "equal" means it returns 0: a case-insensitive comparator keeps "A"
				// and drops a later "a".
				com.zalrelix.commonutil.dev.CommonUtilLog.getLogger().traceWarn("Coll", "Element already exists: " + obj);
			}
		}

		// The caller owns the returned mutable set. An empty enumeration gives an empty set.
		return set;
	}

	/**
	 * Convert an enumeration to a List
	 *
	 * @param <T> The type of objects in the enumeration
	 * @param enumeration The enumeration to convert to list
	 * @return The list converted
	 * @throws NullPointerException In case of passing a null enumeration
	 *
	 */
	public static final <T> List<T> enumeration2List(Enumeration<T> enumeration) throws NullPointerException
	{
		// Checked up front so a null fails with the parameter name before any list is built.
		if (null == enumeration)
		{
			throw new NullPointerException("enumeration");
		}

		// Create list
		List<T> list = new LinkedList<T>();

		// Fill list
		while (enumeration.hasMoreElements())
		{
			// A LinkedList keeps duplicates and nulls in enumeration order.
			T obj = enumeration.nextElement();

			// Check element already picked
			if (false == list.add(obj))
			{
				CollectionUtil.logger.traceWarn("Coll", "Element already exists: " + obj);
			}
		}

		// The caller owns the returned mutable list. An empty enumeration gives an empty list.
		return list;
	}

	/**
	 * Get an empty enumeration
	 *
	 * @return The empty enumeration
	 */
	@SuppressWarnings("unchecked")
	public static final <T> Enumeration<T> emptyEnumeration()
	{
		// One shared stateless instance serves every element type. It never yields an element, so
		// the unchecked cast cannot fail on use.
		return (Enumeration<T>) EMPTY_ENUMERATION;
	}

	/**
	 * Return an empty iterator
	 *
	 * @param <T> The type of the empty iterator
	 * @return The empty iterator
	 */
	@SuppressWarnings("unchecked")
	public static final <T> Iterator<T> emptyIterator()
	{
		// One shared stateless instance serves every element type. It never yields an element, so
		// the unchecked cast cannot fail on use.
		return (Iterator<T>) EMPTY_ITERATOR;
	}

	/**
	 * Create an enumeration from a collection
	 *
	 * @param <T> The type of objects in the enumeration
	 * @param collection The collection to convert into enumeration
	 * @return The enumeration created
	 * @throws NullPointerException In case of null collection
	 */
	public static final <T> Enumeration<T> createEnumeration(Collection<T> collection) throws NullPointerException
	{
		// Checked up front so a null fails with the parameter name.
		if (null == collection)
		{
			throw new NullPointerException("collection");
		}

		// The enumeration reads the live collection through its iterator. Changing the collection
		// while enumerating gets whatever that iterator does on concurrent modification.
		return new EnumerationAdapter<T>(collection.iterator());
	}

	/**
	 * Create an enumeration from an array
	 *
	 * @param <T> The type of objects in the enumeration
	 * @param array The array of items
	 * @return The enumeration created
	 * @throws NullPointerException In case of null array
	 */
	public static final <T> Enumeration<T> createEnumeration(T[] array) throws NullPointerException
	{
		if (null == array)
		{
			throw new NullPointerException("array");
		}

		// Arrays.asList wraps the array rather than copying it, so array writes made before an
		// element is read show up in the enumeration.
		return CollectionUtil.createEnumeration(Arrays.asList(array));
	}

	/**
	 * Create a set using the specified array
	 *
	 * @param <T> The type of objects in the <code>array</code>
	 * @param acceptNulls If true then nulls will be allowed in set
	 * @param array The array of elemtns
	 * @return The set created, which may contain less objects than the size of
	 * the input array
	 * @throws NullPointerException If <code>acceptNulls</code> is false and
	 * there is a null element in array
	 */
	@SafeVarargs
	public static final <T> Set<T> createSet(boolean acceptNulls, T... array)
	{
		// Create a set sized to the array
		Set<T> set = new LinkedHashSet<T>(array.length);

		// A null array has already failed on array.length when the set was sized.
		for (int i = 0; i < array.length; i++)
		{
			T t = array[i];

			// i is the zero-based position: createSet(false, "a", null) throws "null element on
			// pos 1", and the partly filled set is discarded.
			if (false == acceptNulls && null == t)
			{
				throw new NullPointerException("null element on pos " + i);
			}

			// Duplicates keep the first position: ("a", "b", "a") gives {a, b} of size 2 with one
			// warning.
			if (false == set.add(t))
			{
				com.zalrelix.commonutil.dev.CommonUtilLog.getLogger().traceWarn("Coll", "Element already exists: " + t);
			}
		}

		return set;
	}

	/**
	 * Static class that represents an empty iterator. It is used from static
	 * methods to return an empty iterator
	 */
	private static class EmptyIterator implements Iterator<Object>
	{
		/**
		 * Whether this iterator has more elements
		 *
		 * @return Always false
		 */
		@Override
		public boolean hasNext()
		{
			// Always false, so callers' loops end without calling next.
			return false;
		}

		/**
		 * Get the next element from this iterator
		 *
		 * @return Throws a new {@link NoSuchElementException}
		 */
		@Override
		public Object next()
		{
			throw new NoSuchElementException("No more elements");
		}

		/**
		 * Remove the next element from this iterator
		 *
		 * @throws NoSuchElementException Thrown if this method is called
		 */
		@Override
		public void remove() 
		{
			// There is never a current element to remove.
			throw new NoSuchElementException("No more elements");
		}
	}

	/**
	 * Static class that represents an empty enumeration. It is used from static
	 * methods to return an empty enumeration
	 */
	private final static class EmptyEnumeration implements Enumeration<Object>
	{
		/**
		 * Whether there are more elements
		 *
		 * @return Always false
		 */
		@Override
		public boolean hasMoreElements()
		{
			// Always no more elements
			return false;
		}

		/**
		 * Get the next element
		 *
		 * @throws java.util.NoSuchElementException Always
		 */
		@Override
		public Object nextElement()
		{
			throw new NoSuchElementException("No more elements");
		}
	}

	/**
	 * Private helper static class that allows an iterator to be a valid
	 * extension of an {@link Enumeration}
	 *
	 * @param <T> The type of elements in the underline iterator
	 */
	private static class EnumerationAdapter<T> implements Enumeration<T>
	{
		/**
		 * The underline iterator
		 */
		private final Iterator<T> iterator;

		/**
		 * Sole constructor
		 *
		 * @param iterator The iterator to get values from
		 */
		private EnumerationAdapter(Iterator<T> iterator)
		{
			// Basic fields
			this.iterator = iterator;
		}

		/**
		 * Check whether there are more elements
		 *
		 * @return true if there are more elements, false otherwise
		 */
		@Override
		public boolean hasMoreElements()
		{
			// Delegate
			return this.iterator.hasNext();
		}

		/**
		 * Get the next element
		 *
		 * @return The next element
		 */
		@Override
		public T nextElement()
		{
			// Delegate
			return this.iterator.next();
		}
	}

}
