package com.zalrelix.commonutil.data.collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Bi-directional map
 *
 * @param <K> The key class of the map
 * @param <V> The value class of the map
 *
 */
public class HashBidiMap<K, V>
{
	/**
	 * The underline forward map
	 */
	private final HashMap<K, V> forward;

	/**
	 * The underline reverse map
	 */
	private final HashMap<V, K> reverse;

	/**
	 * The default capacity of the map
	 */
	private static final int DEFAULT_CAPACITY = 16;

	/**
	 * Default constructor
	 */
	public HashBidiMap()
	{
		// 16 matches HashMap's own default initial capacity.
		this(HashBidiMap.DEFAULT_CAPACITY);
	}

	/**
	 * Constructor
	 *
	 * @param capacity The capacity to initialize this bi-map with
	 * @throws IllegalArgumentException If capacity argument is invalid
	 */
	public HashBidiMap(int capacity) throws IllegalArgumentException
	{
		// A negative capacity makes HashMap throw IllegalArgumentException here.
		this.forward = new HashMap<K, V>(capacity);
		this.reverse = new HashMap<V, K>(capacity);
	}

	/**
	 * Constructor from another map
	 *
	 * @param map The normal map to copy data from. It may not contain duplicate
	 * values, otherwise an exception is thrown
	 * @throws NullPointerException If map passed is null
	 * @throws IllegalArgumentException In case the specified map contains
	 * duplicate values, so that it cannot be loaded into a bidirectional map
	 */
	public HashBidiMap(HashMap<K, V> map) throws NullPointerException, IllegalArgumentException
	{
		// Initialise capacity to the size of the specified map
		this(map.size());

		// A null map has already failed on map.size() in the delegating constructor call.
		final Set<K> keySet = map.keySet();
		// Equal counts prove the values are unique. {a=1, b=1} has 2 keys but only 1 distinct
		// value, so it is rejected.
		final int distinctValues = new HashSet<V>(map.values()).size();

		// Check number of keys equals to distinct values
		if (keySet.size() != distinctValues)
		{
			// Thrown before anything is copied, so no half-filled map is left behind.
			throw new IllegalArgumentException("there are non-unique map values");
		}

		// Copy the elements
		for (K key : keySet)
		{
			V value = map.get(key);
			this.forward.put(key, value);
			this.reverse.put(value, key);
		}
	}

	/**
	 * Forward retrieval of value
	 *
	 * @param key The key to search for
	 * @return the value linked to the key
	 */
	public V getValue(K key)
	{
		// Null for both an absent key and a key mapped to null. Use containsKey to tell them
		// apart.
		return this.forward.get(key);
	}

	/**
	 * Reverse retrieval of key
	 *
	 * @param value The value to search for
	 * @return the key linked to the value
	 */
	public K getKey(V value)
	{
		return this.reverse.get(value);
	}

	/**
	 * Forward checks if key exists in map
	 *
	 * @param key The key to check
	 * @return True if key exists in forward map, false otherwise
	 */
	public boolean containsKey(K key)
	{
		return this.forward.containsKey(key);
	}

	/**
	 * Reverse checks if value exists in map
	 *
	 * @param value The value to check
	 * @return True if value exists in reverse map, false otherwise
	 */
	public boolean containsValue(V value)
	{
		return this.reverse.containsKey(value);
	}

	/**
	 * Removes values by key 
	 * @param key The key of the pair to remove
	 * @return the removed value
	 */
	public V removeByKey(K key)
	{	
		// The containsKey check, not a null result, decides removal, so a pair with a null value
		// is removed from both maps.
		if (this.forward.containsKey(key))
		{
			V removed = this.forward.remove(key);
			// Both maps must change together, or getKey would still find the removed pair.
			this.reverse.remove(removed);
			
			return removed;
		}
		
		return null;
	}

	/**
	 * Removes values by value
	 * @param value The value of the pair to remove
	 * @return the removed key
	 */
	public K removeByValue(V value)
	{
		// The containsKey check, not a null result, decides removal, so a pair with a null key is
		// removed from both maps.
		if (this.reverse.containsKey(value))
		{
			K removed = this.reverse.remove(value);
			this.forward.remove(removed);
			
			return removed;
		}
		
		return null;
	}

	/**
	 * Gets a set view of current keys
	 *
	 * @return A set view of current keys. This view is immutable
	 */
	public Set<K> keySet()
	{
		// The view is live. It reflects later puts and removals but cannot be changed through.
		return Collections.unmodifiableSet(this.forward.keySet());
	}

	/**
	 * Gets a set view of current values
	 *
	 * @return A set view of current values. This view is immutable
	 */
	public Set<V> valueSet()
	{
		return Collections.unmodifiableSet(this.reverse.keySet());
	}

	/**
	 * Returns current size of map
	 *
	 * @return The size of map
	 */
	public int size()
	{
		// Every mutator changes both maps together, so the forward size equals the reverse size.
		return this.forward.size();
	}

	/**
	 * Puts a (key, value) pair, replacing any pair that has the same key or
	 * the same value
	 *
	 * @param key The key of the pair
	 * @param value The value of the pair
	 * @return true if there is already a pair of (key,value) that gets
	 * overwritten, false otherwise
	 */
	public boolean put(K key, V value)
	{
		boolean overwritten = false;
		
		// Removes old entries in case of key/value overwrites
		if(this.forward.containsKey(key))
		{
			// Remove current assuming that every method keeps the map bidirectional			
			this.removeByKey(key);
			
			overwritten = true;
		}
		// Checked after the key removal. For put(a,1),put(b,2),put(a,2), both (a,1) and (b,2) go,
		// leaving only (a,2) with size 1.
		if(this.forward.containsValue(value))
		{
			// Remove current assuming that every method keeps the map bidirectional			
			this.removeByValue(value);
			
			overwritten = true;
		}
		
		// Add pair
		this.forward.put(key, value);
		// Both maps are written so lookups in either direction see the new pair.
		this.reverse.put(value, key);
	
		// Also true for re-putting an identical pair, since that pair is removed and added again.
		return overwritten;
	}

	/**
	 * Clear the bi-map
	 */
	public void clear()
	{
		// Perform clear in both maps
		this.forward.clear();
		this.reverse.clear();
	}

}
