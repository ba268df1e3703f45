package com.zalrelix.eim.model.storage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Byte buffer that can be written straight to a DataOutput such as a RandomAccessFile.
 */
public class RecordBuffer extends ByteArrayOutputStream
{
    public RecordBuffer( int size)
    {
        super(size);
    }

    public synchronized void writeTo( DataOutput out) throws IOException
    {
        out.write(buf, 0, count);
    }
}
