package qnext.external.services.sphoto.data;

import java.io.DataOutputStream;
import java.io.IOException;

import qnext.external.services.common.property.Property;
import qnext.external.services.lib.io.stream.DataReader;

/**
 * The value is stored as one 4-byte big-endian int by DataOutputStream.
 */
public class IntegerProperty extends Property
{
    /**
     * Tag 2 must stay different from tags 1, 3 and 4 of the other properties.
     */
    private static final Byte typeTag = new Byte((byte) 2);   
    private int value;

//========================================================
// Public methods

	/** Returns type of property */
	@Override
	public Byte getType()
    {
        return typeTag;
    }

	public void setValue(int value)
    {
        this.value = value;
    }

	public int getValue()
    {
        return value;
    }
    
    /** Reads content of object from the data reader */
    public void readFrom(DataReader dataReader)
    throws IOException
    {
    	value = dataReader.readInt();
    }

    /** Writes content of object to stream */
    public void writeTo(DataOutputStream dataWriterStream)
    throws IOException
    {
        dataWriterStream.writeInt(value);
    }
}
