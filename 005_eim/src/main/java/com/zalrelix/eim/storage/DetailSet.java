package com.zalrelix.eim.storage;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Ordered set of detail names, used as the column list of a select and as the keys of its
 * result map.
 */
final class DetailSet extends StorageBase
{
    private final Set<String> values;

    DetailSet(final Collection<String> names)
    {
        if (null == names)
        {
            throw new NullPointerException("names");
        }
        this.values = Collections.unmodifiableSet(new LinkedHashSet<String>(names));
    }

    DetailSet(final String name)
    {
        this(Collections.singleton(name));
    }

    int size()
    {
        return values.size();
    }

    Set<String> getValues()
    {
        return values;
    }

    @Override
    public String toString()
    {
        return values.toString();
    }
}
