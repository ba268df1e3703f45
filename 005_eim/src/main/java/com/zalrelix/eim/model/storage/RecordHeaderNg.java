package com.zalrelix.eim.model.storage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Header of one record: where its space starts, how much space it has, how much of it the data
 * uses, and its slot in the key table. Written as 16 bytes: offset, capacity, length.
 */
public class RecordHeaderNg
{
    /** File position of the record space. */
    protected long offset;
    /** Bytes reserved for the record. */
    protected int capacity;
    /** Bytes of data in use, at most capacity. */
    protected int length;
    /** Slot of the record in the key table. */
    protected int index;

    protected RecordHeaderNg()
    {
    }

    public RecordHeaderNg( long offset, int capacity)
    {
        if (capacity < 0)
            throw new IllegalArgumentException("Bad record capacity: " + capacity);
        this.offset = offset;
        this.capacity = capacity;
        this.length = 0;
    }

    protected void setIndex( int index)
    {
        this.index = index;
    }

    /**
     * @return the free space after the data, which another record may take.
     */
    protected int capacity()
    {
        return capacity - length;
    }

    /**
     * Splits the free space off this record into a new header; this record keeps only the space
     * its data uses.
     */
    protected RecordHeaderNg copy()
    {
        RecordHeaderNg newHeader = new RecordHeaderNg(offset + length, capacity - length);
        capacity = length;
        return newHeader;
    }

    protected static RecordHeaderNg read( DataInput in) throws IOException
    {
        RecordHeaderNg header = new RecordHeaderNg();
        header.offset = in.readLong();
        header.capacity = in.readInt();
        header.length = in.readInt();
        return header;
    }

    protected void write( DataOutput out) throws IOException
    {
        out.writeLong(offset);
        out.writeInt(capacity);
        out.writeInt(length);
    }

    @Override
    public String toString()
    {
        return "offset=" + offset + ", capacity=" + capacity + ", length=" + length + ", index=" + index;
    }
}
