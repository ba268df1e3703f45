/*
 * Holds a non-null key and its data bytes; size gives the byte count a record needs in the file,
 * and write copies the data unchanged to a DataOutput.
 */
package com.zalrelix.eim.model.storage;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Key and data of a record to write into a record file.
 */
public class QueryParams
{
    private final String key;
    private final byte[] data;

    public QueryParams( String key, byte[] data)
    {
        if (null == key)
            throw new NullPointerException("key");
        if (null == data)
            throw new NullPointerException("data");
        this.key = key;
        this.data = data;
    }

    public String getKey()
    {
        return key;
    }

    public int size()
    {
        return data.length;
    }

    /**
     * Writes only the data bytes, not the key.
     */
    public void write( DataOutput out) throws IOException
    {
        out.write(data, 0, data.length);
    }
}
