package com.zalrelix.eim.storage;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Cache that keeps nothing, used where no cache could be created: items put are dropped and no
 * item is ever found.
 */
public final class EIMCacheNull implements EIMCache
{
    public void open()
    {
    }

    public void close()
    {
    }

    public void setItem(final String key, final byte[] data)
    {
        if (null == key) throw new NullPointerException("key");
        if (null == data) throw new NullPointerException("data");
    }

    public byte[] getItem(final String key) throws EIMExceptionStorage
    {
        throw new EIMExceptionStorage("No item: " + key);
    }

    public boolean hasItem(final String key)
    {
        return false;
    }

    public boolean deleteItem(final String key)
    {
        return false;
    }

    public void deleteListItem(final Pattern pattern)
    {
    }

    public String[] getListKey() throws IOException
    {
        return new String[0];
    }
}
