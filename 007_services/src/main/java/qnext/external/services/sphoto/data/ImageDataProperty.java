/*
 * Carries a DataRecord of image data as a property with type tag 1. Both directions of
 * serialization go to DataRecord, so the byte layout is whatever DataRecord.readFrom and write
 * define.
 */
package qnext.external.services.sphoto.data;

import java.io.DataOutputStream;
import java.io.IOException;

import qnext.external.services.common.property.Property;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.lib.io.stream.DataReader;

public class ImageDataProperty extends Property
{
    private static final Byte typeTag = new Byte((byte) 1);   
    private DataRecord imageData;

//========================================================
// Public methods

	/** Returns type of property */
	@Override
	public Byte getType()
    {
        return typeTag;
    }

	public void setImageData(DataRecord data)
    {
        imageData = data;            
    }

	public DataRecord getImageData()
    {
        return imageData;
    }
    
    /** Reads content of object from the data reader */
    public void readFrom(DataReader dataReader)
    throws IOException
    {
    	// Replaces any record held before with the one just parsed from the reader.
    	imageData = DataRecord.readFrom(dataReader);
    }

    /** Writes content of object to stream */
    public void writeTo(DataOutputStream dataWriterStream)
    throws IOException
    {
        // imageData must have been set by setImageData or readFrom first.
        imageData.write(dataWriterStream);
    }
}
