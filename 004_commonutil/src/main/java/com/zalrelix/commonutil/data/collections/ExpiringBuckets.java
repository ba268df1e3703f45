package com.zalrelix.commonutil.data.collections;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * Simple structure to organise expiring items in buckets keyed by their
 * expiry time. All time-stamps in milliseconds, as returned from
 * {@link System#currentTimeMillis()}.
 *
 */
class ExpiringBuckets<E>
{
	/**
	 * The map of buckets with key the expiry time and value the list of items
	 */
	protected final TreeMap<Long, List<E>> buckets;

	/**
	 * Sole constructor
	 */
	public ExpiringBuckets()
	{
		// The TreeMap keeps buckets in ascending expiry order, so takeExpired can stop at the
		// first bucket that is not yet due.
		this.buckets = new TreeMap<Long, List<E>>();
	}
	
	/**
	 * Gets the current time
	 *
	 * @return The current time in ms
	 */
	public long now()
	{
		// Wall-clock time, so changing the system clock shifts when items expire.
		return System.currentTimeMillis();
	}

	/**
	 * Takes all expired items.
	 *
	 * @return The list of expired items, or empty if none expired
	 */
	public List<E> takeExpired()
	{
		List<E> expired = new LinkedList<E>();
		
		// Remove always the first entry on the map collection and consume
		while (false == this.buckets.isEmpty())
		{
			// Get the first entry's key
			long firstExpiry = this.buckets.firstKey();
			
			// Check expired
			if (firstExpiry > this.now())
			{
				// Remaining buckets have not expired yet
				break;
			}
			
			// First entry is the next to expire
			List<E> items = this.buckets.remove(firstExpiry);
			
			// Add to expired
			expired.addAll(items);
		}

		// Items come out in expiry order, and within one bucket in the order they were added.
		return expired;
	}

	/**
	 * Clear out all items in the bucket
	 */
	public void clear()
	{
		this.buckets.clear();
	}

	/**
	 * Takes an item's entry out of its bucket, so it no longer expires
	 *
	 * @param item The item to take out
	 */
	public void remove(E item)
	{
		for (List<E> items : this.buckets.values())
		{
			if (items.remove(item))
			{
				break;
			}
		}
	}

	/**
	 * Add an item into data structure, with specified expiry time
	 *
	 * @param item The item to add
	 * @param delay The delay in ms for item to expire
	 * @throws IllegalArgumentException In case of non-positive
	 * <code>delay</code>
	 */
	public void add(E item, long delay) throws IllegalArgumentException
	{
		// Check positive
		if (delay <= 0)
		{
			throw new IllegalArgumentException("non-positive delay");
		}

		// Calculate expiry
		long expiry = delay + this.now();

		// Check if expiry bucket time exists
		if (this.buckets.containsKey(expiry))
		{
			// Just add item into list
			this.buckets.get(expiry).add(item);
		} 
		else
		{
			// Create a new list to add items
			List<E> items = new LinkedList<E>();
			// Items given the same expiry time share one bucket. Delay 500 at now 1000 gives key
			// 1500, which expires once now reaches 1500.
			items.add(item);

			// Add to expiry
			this.buckets.put(expiry, items);
		}
	}
}
