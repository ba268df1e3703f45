package com.zalrelix.eim.model.storage;

/**
 * Record read back from a record file: its key and its data.
 */
public class QueryUpdateException
{
    private final String key;
    private final byte[] data;

    public QueryUpdateException( String key, byte[] data)
    {
        this.key = key;
        this.data = data;
    }

    public String getKey()
    {
        return key;
    }

    public byte[] getData()
    {
        return data;
    }
}
