package qnext.external.services.sphoto.data;

import java.io.DataOutputStream;
import java.io.IOException;

import qnext.external.services.common.property.Property;
import qnext.external.services.lib.io.stream.DataReader;

public class RotationProperty extends Property
{
    private static final Byte typeTag = new Byte((byte) 4);   
    private short rotation;

//========================================================
// Public methods

	/** Returns type of property */
	@Override
	public Byte getType()
    {
        return typeTag;
    }

	public int getRotation()
    {
        return rotation;
    }
    
	public void setRotation(int rotation)
    {
        // Java's % keeps the sign: 450 gives 90, 720 gives 0, but -90 stays -90. The result fits a
        // short, which writeTo stores in 2 bytes.
        this.rotation = (short) (rotation%360);            
    }
    
    /** Reads content of object from the data reader */
    public void readFrom(DataReader dataReader)
    throws IOException
    {
    	// A value read here is not normalized the way setRotation does it.
    	rotation = dataReader.readShort();
    }

    /** Writes content of object to stream */
    public void writeTo(DataOutputStream dataWriterStream)
    throws IOException
    {
        dataWriterStream.writeShort(rotation);
    }
}
