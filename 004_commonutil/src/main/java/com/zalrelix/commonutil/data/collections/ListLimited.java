package com.zalrelix.commonutil.data.collections;

import java.util.LinkedList;

/**
 * Implements a <u>thread-safe</u> list with a limited capacity. Elements may be
 * added and discarded as their remaining capacity is zero.
 * <p>
 * The internal list is a {@link LinkedList} as it serves mainly to discard
 * head elements or access head element.
 * <p>
 * If a greater count of elements, over its capacity, is added, then the oldest
 * ones are discarded.
 * 
 *
 * @param <E> The type of elements of this list
 */
public class ListLimited<E>
{
	/**
	 * The internal list of elements
	 */
	private final LinkedList<E> items;
	
	/**
	 * The capacity of this list
	 */
	private final int capacity;
	
	/**
	 * Sole constructor
	 * 
	 * @param capacity The number of elements allowed inside the list. Should be
	 * a positive number
	 * @throws IllegalArgumentException In case of non-positive capacity
	 */
	public ListLimited(int capacity) throws IllegalArgumentException
	{
		// Check parameters
		if (capacity <= 0)
		{
			// Zero or less would leave no room for the element that add always appends.
			throw new IllegalArgumentException("non-positive capacity");
		}
		
		// Basic fields
		this.items = new LinkedList<>();
		// add drops at most one head element, which is enough because size never exceeds capacity.
		// With capacity 3, adding a, b, c, d leaves b, c, d.
		this.capacity = capacity;
	}
		
	/**
	 * Adds an element to this list. If list capacity has been reached,
	 * the oldest element is discarded
	 * 
	 * @param element The element to add
	 */
	public synchronized void add(E element)
	{
		// Check capacity and forward
		if (this.items.size() >= this.capacity)
		{
			// Remove the first element
			this.items.removeFirst();
		}

		// Add element
		this.items.add(element);
	}

	/**
	 * Peeks (does not remove) the head of list
	 * 
	 * @see LinkedList#peek()
	 * 
	 * @return The head of list or null if empty
	 */
	public synchronized E peek()
	{
		// Redirect (always add element at end)
		return this.items.peek();
	}
	
	/**
	 * Removes the head of list
	 * 
	 * @see LinkedList#poll()
	 * 
	 * @return The head of list or null if empty
	 */
	public synchronized E poll()
	{
		// Redirect (always add element at end)
		return this.items.poll();
	}
	
	/**
	 * Return element at the specified index
	 * @see LinkedList#get(int)
	 * 
	 * @param index 0-based index
	 * @return The element found
	 * @throws IndexOutOfBoundsException If the index is out of range
	 */
	public synchronized E get(int index)
	{
		// Redirect
		return this.items.get(index);
	}
	
	/**
	 * Remove and returns element at the specified index
	 * @see LinkedList#remove(int)
	 * 
	 * @param index 0-based index
	 * @return The element removed
	 * @throws IndexOutOfBoundsException If the index is out of range
	 */
	public synchronized E remove(int index)
	{
		// Redirect
		return this.items.remove(index);
	}
	
	/**
	 * Returns current size (which may be less than capacity)
	 * 
	 * @see LinkedList#size() 
	 * 
	 * @return The current used size of the list
	 */
	public synchronized int size()
	{
		// Redirect
		return this.items.size();
	}
	
	/**
	 * Removes all elements from this list
	 * 
	 * @see LinkedList#clear() 
	 */
	public synchronized void clear()
	{
		// Redirect
		this.items.clear();
	}
	
	/**
	 * Gets maximum capacity
	 * 
	 * @return Gets the capacity of this list
	 */
	public int capacity()
	{
		// Not synchronized because the field is final and never changes.
		return this.capacity;
	}
}
