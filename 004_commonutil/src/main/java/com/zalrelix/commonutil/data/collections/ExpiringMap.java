package com.zalrelix.commonutil.data.collections;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines a map of elements that have limited lifetime. Each entry is stored in map with
 * its default lifetime of expiry. When getting entries, the expired are removed and thus
 * are ignored. 
 *
 * 
 */
public class ExpiringMap<K, V>
{
	/**
	 * The map of elements
	 */
	private final Map<K, V> map;

	/**
	 * Buckets of expiry
	 */
	private final ExpiringBuckets<K> expiry;
	
	/**
	 * The default delay in ms
	 */
	private long defaultDelay;

	/**
	 * Sole constructor
	 *
	 * @param delayMs The default delay in milliseconds to expire map after
	 * @throws IllegalArgumentException In case of non-positive
	 * <code>delayMs</code>
	 */
	public ExpiringMap(long delayMs) throws IllegalArgumentException
	{
		// Check parameters
		if (delayMs <= 0)
		{
			// A non-positive delay is rejected so every entry gets an expiry in the future.
			throw new IllegalArgumentException("non-positive defaultDelay");
		}

		this.map = new HashMap<K, V>();
		// Keys are tracked by expiry time here, apart from the map that holds the values.
		this.expiry = new ExpiringBuckets<K>();
		this.defaultDelay = delayMs;
	}

	/**
	 * Remove expired entries from the map
	 */
	public void removeExpired()
	{
		// Get all expired
		List<K> toExpire = this.expiry.takeExpired();
		
		// Remove them
		for (K k : toExpire)
		{
			// Remove
			this.map.remove(k);
		}
	}

	/**
	 * Set the default delay (in ms). Changes effect immediately
	 *
	 * @param delayMs The default delay in milliseconds to expire elements after
	 * @throws IllegalArgumentException In case of non-positive
	 * <code>delayMs</code>
	 */
	public void setDefaultDelay(long delayMs) throws IllegalArgumentException
	{
		// Check parameters
		if (delayMs <= 0)
		{
			throw new IllegalArgumentException("non-positive defaultDelay");
		}

		// Only later puts use the new delay. Stored keys keep the expiry computed when they were
		// put.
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
	 * @see Map#clear()
	 */
	public void clear()
	{
		// Clear the expiry buckets
		this.expiry.clear();

		// Clear the map 
		this.map.clear();
	}	

	/**
	 * @see Map#containsKey(Object)
	 */
	public boolean containsKey(K key)
	{
		// First purge
		this.removeExpired();
		
		// Redirect
		return this.map.containsKey(key);
	}

	/**
	 * @see Map#containsValue(Object)
	 */
	public boolean containsValue(V value)
	{
		// First purge
		this.removeExpired();
		
		// Redirect
		return this.map.containsValue(value);
	}

	/**
	 * @see Map#get(Object)
	 */
	public V get(K key)
	{
		// First purge
		this.removeExpired();
		
		// Redirect
		return this.map.get(key);			
	}

	/**
	 * @see Map#isEmpty()
	 */
	public boolean isEmpty()
	{
		// First purge
		this.removeExpired();
		
		// Purged first, so keys whose expiry time has passed do not count.
		return this.map.isEmpty();
	}

	/**
	 * @see Map#put(Object, Object) - Note that this element uses the default
	 * delay
	 */
	public V put(K key, V value)
	{	
		// Add to expiry
		this.expiry.add(key, this.defaultDelay);
		
		// Add to map
		return this.map.put(key, value);
	}

	/**
	 * @see Map#put(Object, Object) - Note that this element uses the specified
	 * delay for expiry
	 */
	public V put(K key, V value, long delayMs)
	{
		// Add to expiry
		this.expiry.add(key, delayMs);
		
		// Add to map
		return this.map.put(key, value);
	}
	
	/**
	 * @see Map#remove(Object)
	 */
	public V remove(K key)
	{
		// First purge
		this.removeExpired();
		
		// Its expiry goes too, so the key put again later keeps its own delay
		this.expiry.remove(key);

		// Remove from map
		return this.map.remove(key);
	}

	/**
	 * @see Map#size()
	 */
	public int size()
	{
		// First purge
		this.removeExpired();
		
		// Purged first, so keys whose expiry time has passed do not count.
		return this.map.size();
	}

}
