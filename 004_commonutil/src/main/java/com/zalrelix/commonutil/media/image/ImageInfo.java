package com.zalrelix.commonutil.media.image;

import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.lang.base.BitUtil;

/**
 * Immutable format, size and other metadata of an image.
 * Not all metadata has to be retrieved: only the fields requested on creation are filled,
 * and {@linkplain #isSetField(int)} tells which fields are part of this instance.
 */
public final class ImageInfo {
    
    private static final ILogger logger = com.zalrelix.commonutil.dev.CommonUtilLog.getLogger();


    /**
     * Denotes the image {@linkplain #getFormat()}.
     */
    public static final int FORMAT = 1;
    /**
     * Denotes the image dimension {@linkplain #getWidth()} & {@linkplain #getHeight()}.
     */
    public static final int DIMENSION = 2;
    /**
     * Denotes the image frames {@linkplain #getCountFrame()}.
     */
    public static final int COUNT_FRAME = 4;
    /**
     * Denotes the binary image length {@linkplain #getLength()}.
     */
    public static final int LENGTH = 8;

    
    /**
     * Denotes all fields from this class.
     */
    public static final int ALL = (FORMAT | DIMENSION | COUNT_FRAME | LENGTH); // Note that affects isValidFieldsRequest
    
    
    /**
     * Checks validity of argument which is used as request for fields used on this instance creation
     * 
     * @param fields request for fields
     * @return true if  the argument <b>fields</b> is valid for requesting fields and false overwise, for example
     * <ul><li><b>fields</b> is negative</li>
     * <li><b>fields</b> require unknown field</li>
     * <li><b>fields</b> does not contain {@linkplain #FORMAT}</li>
     * </ul>
     */
    static boolean isValidFieldsRequest(int fields) {
        // FORMAT must be set and no bit outside ALL may be set. A negative value carries the sign
        // bit, so it fails too. For example, 3 (FORMAT|DIMENSION) passes, 2 lacks FORMAT, and 16
        // is an unknown field.
        return (BitUtil.isSet(fields, FORMAT) && (fields == (fields & ALL)));
    }
    
    
    private final int fields;
    private final ImageFormat format;   // not null
    /**
     * -1 is the single error value: the constructor maps zero and anything below -1 to it, and
     * keeps positive values unchanged.
     */
    private final int width;    // On error is negative
    private final int height;   // On error is negative
    private final int countFrame;   // On error is negative
    private final long length;  // On error is negative
    

    /**
     * fields is stored as given and not checked here. Getters of unrequested fields return
     * whatever was passed in.
     */
    ImageInfo(int fields, ImageFormat format, int width, int height, int countFrame, long length) {
        if (null == format)
            throw new NullPointerException("format");
        // Zero and values below -1 are invalid and are stored as -1
        if ((0 == width) || (width < -1))    {
            logger.traceWarn("Image", "Invalid width: " + width, true);
            width = -1;
        }
        if ((0 == height) || (height < -1))   {
            logger.traceWarn("Image", "Invalid height: " + height, true);
            height = -1;
        }
        if ((0 == countFrame) || (countFrame < -1))   {
            logger.traceWarn("Image", "Invalid frame count: " + countFrame, true);
            countFrame = -1;
        }
        if ((0 == length) || (length < -1))   {
            logger.traceWarn("Image", "Invalid length: " + length, true);
            length = -1;
        }
        this.fields = fields;
        this.format = format;
        this.width = width;
        this.height = height;
        this.countFrame = countFrame;
        this.length = length;
    }
    
    
    /**
     * Returns true whether the fill of corresponding this instance field is requested.
     * Returning true does not mean that the value is valid (non-negative),
     * but rather that the corresponding getter returns the requested value.
     * @param fieldID {@linkplain #FORMAT}|{@linkplain #COUNT_FRAME}|... 
     * @return true when corresponding field data is requested and not, otherwise.
     */
    public boolean isSetField(int fieldID)   {
        return BitUtil.isSet(fields, fieldID);
    }
    

    /**
     * Returns format or ImageFormat.UNKNOWN when format cannot be detected properly.
     * @return format as non-null instance of ImageFormat.
     */
    public ImageFormat getFormat() {
        return format;
    }
    
    
    /**
     * Returns width (x-dimension) of the image.
     * @return positive integer when successful and negative value on failure.
     * <br>Note that zero is never returned and zero values are considered errors.
     */
    public int getWidth() {
        return width;
    }

    
    /**
     * Returns height (y-dimension) of the image.
     * @return positive integer when successful and negative value on failure.
     * <br>Note that zero is never returned and zero values are considered errors
     */
    public int getHeight() {
        return height;
    }

    
    /**
     * Returns number of mini-images in animated image (GIF).
     * @return number of animated frames and negative on error.
     * <br>Note that zero is never returned and zero values are considered errors
     */
    public int getCountFrame() {
        return countFrame;
    }
    

    /**
     * Returns length of the binary image. This is typically file length or
     * other image source length in number of bytes.
     * @return length of the given image and negative value on failure.
     * <br>Note that zero is never returned and zero values are considered errors
     */
    public long getLength() {
        return length;
    }

    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((null == obj) || (getClass() != obj.getClass()))
            return false;
        ImageInfo other = (ImageInfo)obj;
        // Equal masks are required first, so the checks below only compare requested fields.
        // Values of unrequested fields never affect equality, and hashCode follows the same rule.
        if (fields != other.fields)
            return false;
        if (isSetField(FORMAT)) {
            // Formats are compared by reference.
            if (format != other.format)
                return false;
        }
        if (isSetField(DIMENSION)) {
            if ((width != other.width) || (height != other.height))
                return false;
        }
        if (isSetField(COUNT_FRAME)) {
            if (countFrame != other.countFrame)
                return false;
        }
        if (isSetField(LENGTH)) {
            if (length != other.length)
                return false;
        }
        return true;
    }

    
    @Override
    public int hashCode() {
        // Only the requested fields take part in the hash code
        int hash = fields;
        if (isSetField(FORMAT))
            hash = (31 * hash) + ((null != format) ? format.hashCode() : 0);
        if (isSetField(DIMENSION))
            hash = 31 * (31 * hash + width) + height;
        if (isSetField(COUNT_FRAME))
            hash = (31 * hash) + countFrame;
        // Folds the 64-bit length into 32 bits, as Long.hashCode does.
        if (isSetField(LENGTH))
            hash = (31 * hash) + (int)(length ^ (length >>> 32));
        return hash;
    }

    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (isSetField(FORMAT))
            sb.append("format=").append(format).append(',');
        if (isSetField(DIMENSION))
            sb.append("size=").append(width).append('x').append(height).append(',');
        if (isSetField(COUNT_FRAME))
            sb.append("frames=").append(countFrame).append(',');
        // No trailing comma here, so when LENGTH is not requested the text ends with a comma
        // before the mask.
        if (isSetField(LENGTH))
            sb.append("length=").append(length);
        // The mask is printed in binary; for example, ALL prints as [1111].
        sb.append('[').append(Integer.toBinaryString(fields)).append(']');
        return sb.toString();
    }
    
    
}
