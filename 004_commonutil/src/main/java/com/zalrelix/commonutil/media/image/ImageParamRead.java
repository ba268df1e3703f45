package com.zalrelix.commonutil.media.image;

import java.awt.Dimension;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.imageio.ImageReadParam;

/**
 * Immutable ImageStream read parameters. Defines the preferred and maximum size
 * and frame count of produced images.
 * Optionally, a set of image formats can be specified for which the read
 * can be skipped when the image already fits in the preferred size and frame count.
 */
public class ImageParamRead {
    
    
    private final boolean keepAspectRatio;  // Read and scale the image keeping the aspect ratio
    private final int widthPref, heightPref;
    private final int widthMax, heightMax;
    private final Set<ImageFormat> skipFormats;
    private final int countFramePref;
    private final int countFrameMax;


    /**
     * MAX_VALUE leaves the maximum size and both frame counts unbounded, and no format is skipped.
     */
    public ImageParamRead(int widthPref, int heightPref, boolean keepAspectRatio)   {
        this(widthPref, heightPref,
                Integer.MAX_VALUE, Integer.MAX_VALUE, keepAspectRatio,
                Integer.MAX_VALUE, Integer.MAX_VALUE, null);
    }
    
    
    public ImageParamRead(int widthPref, int heightPref,
            int widthMax, int heightMax,
            boolean keepAspectRatio,
            int countFramePref, int countFrameMax, Set<ImageFormat> formats)    throws IllegalArgumentException {
        if ((widthPref <= 0) || (heightPref <= 0))
            throw new IllegalArgumentException("Non-positive preferred size " + widthPref + 'x' + heightPref);
        if ((widthMax <= 0) || (heightMax <= 0))
            throw new IllegalArgumentException("Non-positive max size " + widthMax + 'x' + heightMax);
        // A maximum below the preferred size is rejected, so every size within the preferred size
        // also passes isInMaxSize.
        if ((widthMax < widthPref) || (heightMax < heightPref)) // Check for consistency (equality is allowed)
            throw new IllegalArgumentException("Max size smaller than preferred " + widthMax + 'x' + heightMax
                        + " < " + widthPref + 'x' + heightPref);
        if (countFramePref <= 0)
            throw new IllegalArgumentException("Non-positive preferred frame count: " + countFramePref);
        if (countFrameMax <= 0)
            throw new IllegalArgumentException("Non-positive max frame count: " + countFrameMax);

        this.keepAspectRatio = keepAspectRatio;
        this.widthPref = widthPref;
        this.heightPref = heightPref;
        this.widthMax = widthMax;
        this.heightMax = heightMax;
        // Copy the formats in immutable manner
        if (null != formats)  {
            // An empty set is refused, so null is the only way to skip nothing. getListFormatSkip
            // therefore returns either null or a non-empty set.
            if (formats.isEmpty())  throw new IllegalArgumentException("Empty list with formats");
            // The copy keeps the caller's iteration order and is unaffected by later changes to
            // the caller's set.
            this.skipFormats = Collections.unmodifiableSet(new LinkedHashSet<>(formats));
        }
        else
            this.skipFormats = null;
        this.countFramePref = countFramePref;
        this.countFrameMax = countFrameMax;
    }
    

    /**
     * Constructs instance from dimensions.
     * 
     * @param prefSize preferred size. Nullable in which case, {@linkplain Integer#MAX_VALUE} x {@linkplain Integer#MAX_VALUE} is used
     * @param maxSize maximum size. Nullable in which case, {@linkplain Integer#MAX_VALUE} x {@linkplain Integer#MAX_VALUE} is used
     * @param keepAspectRatio true when the aspect of image must be maintained
     * @param countFramePref preferred number of frames
     * @param countFrameMax maximum allowed count of frames
     * @param formats image formats that are candidates for skipping; nullable
     */
    public ImageParamRead(Dimension prefSize, Dimension maxSize, boolean keepAspectRatio,
            int countFramePref, int countFrameMax,
            Set<ImageFormat> formats)   {
        // A null Dimension sets both of its sides to MAX_VALUE. The main constructor still
        // validates the result.
        this((null != prefSize) ? prefSize.width : Integer.MAX_VALUE,
                (null != prefSize) ? prefSize.height : Integer.MAX_VALUE,
                (null != maxSize) ? maxSize.width : Integer.MAX_VALUE,
                (null != maxSize) ? maxSize.height : Integer.MAX_VALUE, 
                keepAspectRatio, countFramePref, countFrameMax, formats);
    }
    
    
    /**
     * Returns flag indicating whether read/scale of the image will preserve
     * or not the original aspect ratio.
     * 
     * @return true when the aspect ratio of the image should be retained
     */
    public final boolean isKeepAspectRatio()  {
        return keepAspectRatio;
    }

  
    public final int getWidthPref()    {
        return widthPref;
    }
    
    
    public final int getHeightPref() {
        return heightPref;
    }
    
    
    public final int getWidthMax()    {
        return widthMax;
    }
    
    
    public final int getHeightMax() {
        return heightMax;
    }

    
    public final int getCountFramePref()    {
        return countFramePref;
    }
    
    
    public final int getCountFrameMax() {
        return countFrameMax;
    }
    
    
    /**
     * Checks whether the argument size is within the {@linkplain #getWidthPref()} and {@linkplain #getHeightPref()} 
     * preferred size.
     * 
     * @param width number of pels in horizontal direction
     * @param height number of pels in vertical direction
     * @return true when the image with given dimension fits within the range and false otherwise
     */
    public boolean isInPrefSize(int width, int height)    {
        // Only upper bounds are checked, so zero or negative sizes count as fitting.
        return (width <= widthPref)
                && (height <= heightPref);
    }

    
    /**
     * Checks whether the argument size does not exceed the {@linkplain #getWidthMax()} and {@linkplain #getHeightMax()}
     * maximum size.
     * 
     * @param width number of pels in horizontal direction
     * @param height number of pels in vertical direction
     * @return true when the image with given dimension fits within the range and false otherwise
     */
    public boolean isInMaxSize(int width, int height)    {
        return (width <= widthMax)
                && (height <= heightMax);
    }
    
    
    /**
     * Checks whether this instance can read images with specified argument sizes, 
     * according to it (this) maximum dimensions and throws {@linkplain ImageInvalidException} if it doesn't.
     * 
     * @param width size of a dimension of image
     * @param height size of the complementary dimension of image
     */
    final void checkInMaxSize(int width, int height) throws ImageInvalidException  {
        // The exception appends this message after ". ".
        if (false == isInMaxSize(width, height))
            throw new ImageInvalidException(width, height, getWidthMax(), getHeightMax(), " Greater than the maximum allowed");
    }

    
    public boolean isFormatSkip(ImageFormat format)   {
        // UNKNOWN is never skipped, even when it is in the set.
        return (null != format)
                && (format != ImageFormat.UNKNOWN)
                && (null != skipFormats)
                && (true == skipFormats.contains(format));
    }

    
    /**
     * Returns the set of image formats for which the read can be skipped.
     * 
     * @return set of formats that can be skipped from reading, or null
     * @see #isFormatSkip(ImageFormat)
     */
    public Set<ImageFormat> getListFormatSkip() {
        return skipFormats;
    }
    
    
    /**
     * Checks whether the read of an image can be skipped: the image fits in the preferred size,
     * does not have more than the preferred count of frames and its format is one of the skipped formats.
     * 
     * @param width image width
     * @param height image height
     * @param countFrame image count of frames
     * @param format image format
     * @return true when the read can be skipped and false otherwise
     * @see #getListFormatSkip()
     */
    final boolean canSkipRead(int width, int height, int countFrame, ImageFormat format)   {
        // All three conditions must hold. With no skip formats this is always false.
        return (isInPrefSize(width, height))
                && (countFrame <= countFramePref)
                && isFormatSkip(format);
    }

    
    /**
     * Sets the source subsampling of <b>param</b> so that an image of the given size is read
     * to about the preferred size of this instance.
     * The actual calculation is performed by {@linkplain ImageIOUtil#calcSubsampling(int, int)}, 
     * while the preferred size is adjusted according to {@linkplain #isKeepAspectRatio()}.
     * 
     * @param sizeWidth image original width 
     * @param sizeDepth image original height 
     * @param param ImageReadParam for which the source subsampling parameters are initialized
     * @return true when subsampling has been set and false otherwise
     */
    boolean calculateSubsampling(int sizeWidth, int sizeDepth, ImageReadParam param)    {
        if (null == param)
            throw new NullPointerException("param");
        int widthDesired  = widthPref;
        int heightDesired = heightPref;
        if (keepAspectRatio) {
            // With the aspect ratio kept, the desired box becomes the image shrunk by the smaller
            // of the two ratios, so it covers the preferred box. For example, 4000x2000 with a
            // preferred 1000x1000 gives ratios 4 and 2, coefficient 2, and a desired 2000x1000.
            double coefScale = ImageParamScale.calcScaleCoef(sizeWidth, sizeDepth, widthDesired, heightDesired, true);
            // At or below 1.0 at least one side already fits, and the preferred size is kept.
            if (coefScale > 1.0)    {
                widthDesired = (int)(sizeWidth / coefScale);
                heightDesired = (int)(sizeDepth / coefScale);
            }
        }
        // No subsampling is set when the image already fits the desired size.
        if ((sizeWidth > widthDesired) || (sizeDepth > heightDesired)) {
            int subSamplingX = ImageIOUtil.calcSubsampling(sizeWidth, widthDesired);
            int subSamplingY = ImageIOUtil.calcSubsampling(sizeDepth, heightDesired);
            if (keepAspectRatio) {
                subSamplingX = subSamplingY = Math.min(subSamplingX, subSamplingY); // Avoiding one direction be over-scaled with respect to other
            }
            // A step of 1 on both axes reads every pixel, so param is left untouched and false is
            // returned.
            if ((subSamplingX > 1) || (subSamplingY > 1)) {
                param.setSourceSubsampling(subSamplingX, subSamplingY, 0, 0);
                return true; // Successfully set the subsampling value
            }
        }
        
        return false; 
    }
    

    
    /**
     * Returns a copy of this instance with the same size and frame properties,
     * but without skipped image formats.
     * 
     * @return new instance without skipped formats
     */
    public ImageParamRead createNoSkip()  {
        // Same limits with null formats, so canSkipRead of the copy always returns false.
        return new ImageParamRead(widthPref, heightPref, widthMax, heightMax, keepAspectRatio,
                countFramePref, countFrameMax, null);
    }


    private static final String sizeText(int size)  {
        // Unbounded limits print as Inf. The preferred size is always printed as a plain number.
        return ((size == Integer.MAX_VALUE) ? "Inf" : String.valueOf(size));
    }

    
    @Override
    public String toString() {
        return "Pref size=" + widthPref + 'x' + heightPref + ", Max size=" + sizeText(widthMax) + " x " + sizeText(heightMax)
                + ", KeepRatio=" + keepAspectRatio + ", Pref frames=" + sizeText(countFramePref) + ", Max frames=" + sizeText(countFrameMax)
                + ", SkipFormats: " + skipFormats;
    }

    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((null == obj) || (getClass() != obj.getClass()))
            return false;
        ImageParamRead other = (ImageParamRead)obj;
        if (countFramePref != other.countFramePref)
            return false;
        if (countFrameMax != other.countFrameMax)
            return false;
        if (heightMax != other.heightMax)
            return false;
        if (heightPref != other.heightPref)
            return false;
        if (keepAspectRatio != other.keepAspectRatio)
            return false;
        if (widthMax != other.widthMax)
            return false;
        if (widthPref != other.widthPref)
            return false;
        
        // Set equality ignores iteration order, so instances built from the same formats in a
        // different order are equal.
        if (skipFormats != null ? !skipFormats.equals(other.skipFormats) : other.skipFormats != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (keepAspectRatio ? 1 : 0);

        result = 31 * result + widthPref;
        result = 31 * result + heightPref;
        // Set.hashCode is also independent of order, which keeps it consistent with equals.
        result = 31 * result + (skipFormats != null ? skipFormats.hashCode() : 0);
        result = 31 * result + widthMax;
        result = 31 * result + heightMax;
        result = 31 * result + countFramePref;
        result = 31 * result + countFrameMax;
        return result;
    }
    
}
