/*
 * Keeps a one-to-one pairing between values of two types in two maps, forward from key 1 to key 2
 * and backward from key 2 to key 1, so either side can be looked up directly. put is the only
 * method that adds pairs; it rejects null keys and keys already bound to a different partner, then
 * writes both maps together. Lookups and key sets each read one map, and size checks that the two
 * maps still hold the same number of entries.
 */
package com.zalrelix.eim.util.bimap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BiMap<K1, K2> {
    private final Map<K1,K2> forward;
    private final Map<K2,K1> backward;


    /**
     * Lets a subclass supply its own map implementations; both must be non-null and are used as
     * given, so they should start out empty and mirror each other.
     */
    protected BiMap(final Map<K1,K2> forward, final Map<K2,K1> backward) {
        super();
        if (null==forward) {
            throw new NullPointerException();
        }
        if (null==backward) {
            throw new NullPointerException();
        }
        this.forward=forward;
        this.backward=backward;
    }


    /**
     * The capacity is passed unchanged to both hash maps.
     */
    public BiMap(final int capacity) {
        this(new HashMap<K1,K2>(capacity), new HashMap<K2,K1>(capacity));
    }


    public K2 getByKey1(K1 key) {
        checkKey1(key);
        return forward.get(key);
    }


    public K1 getByKey2(K2 key) {
        checkKey2(key);
        return backward.get(key);
    }


    public void put(K1 key1, K2 key2) {
        checkKey1(key1);
        checkKey2(key2);
        // A half-used pair is rejected: if exactly one of the two keys is already present the
        // put fails; if both are present they must already form this pair, else the put fails.
        final boolean isKey1InUse = backward.containsValue(key1);
        // containsValue scans every entry of the map, so put takes time linear in the number of
        // pairs.
        final boolean isKey2InUse = forward.containsValue(key2);
        if (isKey1InUse && !isKey2InUse) {
            throw new IllegalArgumentException("Key 1 already exists: " + key1);
        }
        if (isKey2InUse && !isKey1InUse) {
            throw new IllegalArgumentException("Key 2 already exists: " + key2);
        }
        if (isKey1InUse && isKey2InUse && !key2.equals(forward.get(key1))) {
            throw new IllegalArgumentException("Keys already exist in different pairs: " + key1 + ", " + key2);
        }
        forward.put(key1, key2);
        backward.put(key2, key1);
    }


    public Set<K1> getKeys1() {
        return forward.keySet();
    }


    public Set<K2> getKeys2() {
        return backward.keySet();
    }


    /**
     * Equal sizes are the invariant that put keeps by writing both maps together; a mismatch is
     * reported instead of picking one size.
     */
    public int size() {
        if (forward.size()!=backward.size()) {
            throw new IllegalStateException("Different sizes: " + forward.size() + "!=" + backward.size());
        }
        return forward.size();
    }


    protected void checkKey1(K1 key) {
        if (null==key) {
            throw new NullPointerException("key1");
        }
    }


    protected void checkKey2(K2 key) {
        if (null==key) {
            throw new NullPointerException("key2");
        }
    }
}
