/*
 * Holds name-to-value pairs in insertion order. put rejects null names, while the copy constructor
 * takes the source's entries as they are.
 */
package com.zalrelix.eim.storage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Detail names with the values to store in their columns; a null value clears the column.
 */
final class DetailMap extends StorageBase
{
    private final Map<String, Object> values;

    DetailMap(final int capacity)
    {
        this.values = new LinkedHashMap<String, Object>(capacity);
    }

    DetailMap(final Map<String, ?> source)
    {
        if (null == source)
        {
            throw new NullPointerException("source");
        }
        this.values = new LinkedHashMap<String, Object>(source);
    }

    void put(final String name, final Object value)
    {
        if (null == name)
        {
            throw new NullPointerException("name");
        }
        // Putting a name again replaces its value but keeps its first position.
        values.put(name, value);
    }

    Map<String, Object> getValues()
    {
        // The live map is returned, so changes made by the caller show here.
        return values;
    }

    @Override
    public String toString()
    {
        return values.toString();
    }
}
