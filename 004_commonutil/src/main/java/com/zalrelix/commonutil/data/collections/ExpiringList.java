package com.zalrelix.commonutil.data.collections;

import java.util.LinkedList;
import java.util.List;

/**
 * Defines a list of elements that have limited lifetime. Each element when
 * inserted into the list it has a specific expiration delay or a default one.
 * 
 * 
 */
public class ExpiringList<E>
{
	/**
	 * The list of elements
	 */
	private final List<E> elements;

	/**
	 * Buckets of expiry
	 */
	private final ExpiringBuckets<E> buckets;
	
	/**
	 * The default delay in ms
	 */
	private long defaultDelay;
	
	/**
	 * Sole constructor
	 * 
	 * @param delayMs The default delay in milliseconds to expire elements after
	 * @throws IllegalArgumentException In case of non-positive <code>delayMs</code>
	 */
	public ExpiringList(long delayMs) throws IllegalArgumentException
	{
		// Check parameters
		if (delayMs <= 0)
		{
			// A non-positive delay is rejected here as well as by the buckets, so the list never
			// holds an element that is already expired.
			throw new IllegalArgumentException("non-positive defaultDelay");
		}
		
		// A LinkedList accepts duplicates, so the same element can be added more than once.
		this.elements = new LinkedList<>();
		this.buckets = new ExpiringBuckets<E>();
		this.defaultDelay = delayMs;
	}
	
	/**
	 * Remove entries from the List that have expired
	 */
	public void removeExpired()
	{
		// Expiry happens only when a method calls this. Until then, expired elements stay in the
		// list.
		for (Object expired : this.buckets.takeExpired())
		{
			this.elements.remove(expired);
		}
	}
	
	/**
	 * Set the default delay (in ms). Changes effect immediately
	 * 
	 * @param delayMs The default delay in milliseconds to expire elements after
	 * @throws IllegalArgumentException In case of non-positive <code>delayMs</code>
	 */
	public void setDefaultDelay(long delayMs) throws IllegalArgumentException
	{
		// Check parameters
		if (delayMs <= 0)
		{
			throw new IllegalArgumentException("non-positive defaultDelay");
		}
		
		// Only later adds use the new delay. Stored elements keep the expiry computed when they
		// were added.
		this.defaultDelay = delayMs;
	}
	
	/**
	 * Get the default delay (in ms)
	 * 
	 * @return The default delay in milliseconds
	 */
	public long getDefaultDelay()
	{
		return this.defaultDelay;
	}
	
	/**
	 * @see List#add(Object) - Note that this element uses the default delay
	 */
	public boolean add(E element)
	{
		// Redirect to use explicit delay
		return this.add(element, this.defaultDelay);
	}
	
	/**
	 * Adds the element to entries list and stores it for removal in the
	 * specified delay
	 * @param element The element to store
	 * @param delayMs The delayMs to keep element alive
	 * @return True if added to list successfully, false otherwise (e.g. already
	 * there)
	 * @throws IllegalArgumentException In case of non-positive <code>delayMs</code>
	 */
	public boolean add(E element, long delayMs) throws IllegalArgumentException
	{
		// Check parameters
		if (delayMs <= 0)
		{
			// Validated before either structure changes, so a bad delay leaves both untouched.
			throw new IllegalArgumentException("non-positive defaultDelay");
		}
		
		// Store into buckets
		this.buckets.add(element, delayMs);

		// Add to list
		return this.elements.add(element);
	}
	
	/**
	 * @see List#clear()
	 */
	public void clear()
	{
		// Clear list
		this.elements.clear();

		// Clear also the buckets
		this.buckets.clear();
	}

	/**
	 * @see List#contains(Object)
	 */
	public boolean contains(E element)
	{
		// First purge
		this.removeExpired();
		
		// Check exists
		return this.elements.contains(element);
	}
	
	/**
	 * @see List#isEmpty()
	 */
	public boolean isEmpty()
	{
		// First purge
		this.removeExpired();
	
		// Purged first, so only elements not yet expired at call time count.
		return this.elements.isEmpty();
	}
	
	/**
	 * @see List#remove(Object)
	 */
	public boolean remove(E element)
	{
		// First purge
		this.removeExpired();
		
		// Its expiry goes too, so an equal element added later keeps its own delay
		this.buckets.remove(element);

		// Check exists
		return this.elements.remove(element);		
	}

	/**
	 * @see List#size()
	 */
	public int size()
	{
		// First purge
		this.removeExpired();
		
		// Get size
		return this.elements.size();
	}

	/**
	 * @see List#toArray()
	 */
	public Object[] toArray()
	{
		// First purge
		this.removeExpired();
		
		// Return array
		return this.elements.toArray();
	}
}
