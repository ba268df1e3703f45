/*
 * Supplies the maps and sets used by the relation classes, choosing linked collections when
 * ordered is true and plain hash collections otherwise.
 */
package com.zalrelix.eim.util.bimap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * allow caller to choose an implementation
 *
 *
 */
public final class OrderingCollectionFactory implements CollectionFactory {

    /**
     * When true, iteration over keys and targets follows insertion order, which fixes the order of
     * enumerations, copies and printed output; when false, that order is unspecified.
     */
    private final boolean   ordered;


    public       OrderingCollectionFactory (  boolean  ordered){this.ordered=ordered;}


    @Override
    public final <K,V> Map<K,V>  newMap (int capacity){
        // capacity is only an initial size hint; the collections grow past it.
        return  ordered
                ?new LinkedHashMap  (capacity):
                new HashMap         (capacity);
    }

    @Override
    public final <T>   Set<T>    newSet (int capacity){
        return  ordered
                ?new LinkedHashSet  (capacity):
                new HashSet         (capacity);
    }


    @Override
    public final <K,V>      Map<K,V>  copyMap  (Map  <K,V> copyFrom){
        return  ordered
                ?new LinkedHashMap  (copyFrom):
                new HashMap         (copyFrom);
    }

    @Override
    public final <T>        Set<T>    copySet  (Set<T> copyFrom   ){
        return  ordered
                ?new LinkedHashSet  (copyFrom):
                new HashSet         (copyFrom);
    }


} // class OrderingCollectionFactory
