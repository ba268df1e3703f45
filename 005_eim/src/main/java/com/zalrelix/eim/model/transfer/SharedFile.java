package com.zalrelix.eim.model.transfer;

/**
 * A file of a transfer: its name and size. Files with the same name are equal (a transfer names
 * its files; an offer's reply gives the name alone).
 */
public class SharedFile
{
    private final String name;
    private final long size;

    public SharedFile(String name, long size)
    {
        if (null == name) throw new NullPointerException("name");
        this.name = name;
        this.size = size;
    }

    public final String getName()
    {
        return name;
    }

    public final long getSize()
    {
        return size;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (false == (o instanceof SharedFile)) return false;
        final SharedFile that = (SharedFile) o;
        return name.equals(that.name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name + " (" + size + ')';
    }
}
