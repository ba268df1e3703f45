/*
 * Stores a photo's crop region as a property with type tag 3. readFrom rebuilds an ImageId from
 * four doubles (x, y, width, height) and one int (height in pixels). writeTo emits the same five
 * values in the same order, so the two methods must change together for a stored crop to be read
 * back correctly.
 */
package qnext.external.services.sphoto.data;

import java.awt.geom.Rectangle2D;
import java.io.DataOutputStream;
import java.io.IOException;

import qnext.external.services.common.property.Property;
import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.image.ImageId;

public class CropProperty extends Property
{
    /**
     * Returned by getType to tell this property apart from the image data (1), integer (2) and
     * rotation (4) properties.
     */
    private static final Byte typeTag = new Byte((byte) 3);   
    private ImageId crop;

//========================================================
// Public methods

	/** Returns type of property */
	@Override
	public Byte getType()
    {
        return typeTag;
    }

	public ImageId getCrop()
    {
        return crop;
    }
    
	public void setCrop(ImageId crop)
    {
        this.crop = crop;
    }
    
    /** Reads content of object from the data reader */
    public void readFrom(DataReader dataReader)
    throws IOException
    {
    	// The read order x, y, width, height, then pixel height must match writeTo exactly, or the
    	// fields shift into one another.
    	Rectangle2D.Double uv = new Rectangle2D.Double();

		uv.x = dataReader.readDouble();		
		uv.y = dataReader.readDouble();		
		uv.width = dataReader.readDouble();		
		uv.height = dataReader.readDouble();
		int heightPixels = dataReader.readInt();

		crop = new ImageId(uv, heightPixels);
    }

    /** Writes content of object to stream */
    public void writeTo(DataOutputStream dataWriterStream)
    throws IOException
    {
    	// The crop must have been set by setCrop or readFrom before writing, because its region
    	// and pixel height are read from it here.
    	Rectangle2D.Double uv = crop.getRegion();

		dataWriterStream.writeDouble(uv.x);		
		dataWriterStream.writeDouble(uv.y);		
		dataWriterStream.writeDouble(uv.width);		
		dataWriterStream.writeDouble(uv.height);
	    // Together with the four 8-byte doubles above, this 4-byte int gives a fixed 36-byte
	    // record.
	    dataWriterStream.writeInt(crop.getHeightPixels());
    }
}
