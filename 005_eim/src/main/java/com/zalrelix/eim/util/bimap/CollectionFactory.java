package com.zalrelix.eim.util.bimap;

import java.util.Map;
import java.util.Set;

/**
 * allow caller to choose a Map/Set implementation
 */
public interface CollectionFactory {
    /**
     * Capacity is only an initial sizing hint; the result may grow.
     */
    public <K, V> Map<K,V>  newMap (int capacity);
    public <T>    Set<T>    newSet (int capacity);

    public <K, V> Map<K,V>  copyMap (Map <K, V>  copyFrom   );
    public <T>    Set<T>    copySet (Set <T>  copyFrom   );

} // interface CollectionFactory
