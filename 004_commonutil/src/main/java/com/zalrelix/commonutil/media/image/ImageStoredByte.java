/*
 * Stored image held as an in-memory byte array with its info. The superclass checks info before
 * data is checked, and getData returns the held array itself.
 */
package com.zalrelix.commonutil.media.image;

public final class ImageStoredByte	extends	ImageStored
{
    private final byte[] data;

    public ImageStoredByte(byte[] data, ImageInfo info)
    {
        super(info);
		
        if (null == data)
        {
            throw new NullPointerException("data");
        }
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }

    @Override public String toString()
    {
        return "Data=" + data.length + " bytes, " + super.toString();
    }
}
