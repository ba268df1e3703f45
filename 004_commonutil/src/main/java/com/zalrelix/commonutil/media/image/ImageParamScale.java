package com.zalrelix.commonutil.media.image;

import com.zalrelix.commonutil.lang.math.MathUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.RenderingHints;

/**
 * Immutable parameters used in image resizing. 
 * Defines the params for the size of scaled image and the way the scaling should be processed.
 * 
 * <br><br>The size of produced image lies between {@linkplain #widthOutMin} x {@linkplain #heightOutMin}
 * and {@linkplain #widthOutMax} x {@linkplain #heightOutMax},
 * according to the way defined by {@linkplain #method} and the dimension of the original image.
 *
 */
public class ImageParamScale implements Comparable<ImageParamScale> {


    /**
     * Denotes the way an image is fitted into the output dimension.
     * <br>{@linkplain #Crop} scales the image so that it covers the output and crops the part outside of it.
     * <br>{@linkplain #Fill} scales the image so that it fits entirely within the output.
     * <br>{@linkplain #Adaptive} selects one of the above by the argument of
     * {@linkplain ImageParamScale#calculateRoi(int, int, boolean)}.
     */
    public enum Method  {
    	/**
    	 * Scale the image so that it fills the output image and crops the part which is outside of it.
    	 * @see Method
    	 */
    	Crop,
    	/**
    	 * Scale the image so that it will fully fit within dimension specified by {@linkplain ImageParamScale}.
    	 * @see Method
    	 */
    	Fill,
    	/**
    	 * Choose {@linkplain #Fill} or {@linkplain #Crop} by the argument given on calculation.
    	 * @see Method
    	 */
    	Adaptive;
    }


    /**
     * getInterpKey maps a null Interpolation to no rendering hint.
     */
    public enum Interpolation   {
        NearestNeighbor,
        Bilinear,
        Bicubic
    }

    
    public final int widthOutMin;
    public final int heightOutMin;
    public final int widthOutMax;
    public final int heightOutMax;
    public final Interpolation interpolation;
    public final boolean isPreserveAlpha;
    public final Color colorBack;
    /** 
     * Represents the scaling method used upon image scaling when its original dimension
     * do not exactly fit the ones requested for the image after transformation. 
     */
    public final Method method;



    public ImageParamScale(int widthOutMin, int heightOutMin, int widthOutMax, int heightOutMax,
            Interpolation interpolation, boolean isPreserveAlpha, Color colorBack, Method method)  throws IllegalArgumentException    {
        if ((widthOutMin <= 0) || (heightOutMin <= 0))
            throw new IllegalArgumentException("Invalid min size " + widthOutMin + 'x' + heightOutMin);
        // Since the minimum is positive, this also makes the maximum positive.
        if ((widthOutMax < widthOutMin) || (heightOutMax < heightOutMin)) // Check for consistency (equality is allowed)
            throw new IllegalArgumentException("Max size smaller than min: " + widthOutMax + 'x' + heightOutMax + '<'
                                                    + widthOutMin + 'x' + heightOutMin);
        if (null == method)
            throw new NullPointerException("method");
        
        this.widthOutMin = widthOutMin;
        this.heightOutMin = heightOutMin;
        this.widthOutMax = widthOutMax;
        this.heightOutMax = heightOutMax;
        
        // interpolation and colorBack may be null; method may not.
        this.interpolation = interpolation;
        this.isPreserveAlpha = isPreserveAlpha;
        this.colorBack = colorBack;
        this.method = method;
    }
    
    
    public ImageParamScale(int widthOutMin, int heightOutMin, int widthOutMax, int heightOutMax,
            Interpolation interpolation, boolean isPreserveAlpha, Color colorBack) throws IllegalArgumentException  {
        // Crop is the default method.
        this(widthOutMin, heightOutMin, widthOutMax, heightOutMax, interpolation, isPreserveAlpha, colorBack, Method.Crop);
    }
    
    
    public ImageParamScale(Dimension minDim, Dimension maxDim, Interpolation interpolation, boolean isPreserveAlpha,
            Color colorBack) throws IllegalArgumentException, NullPointerException {
        // Null dimensions fail with NullPointerException before any validation.
        this(minDim.width, minDim.height, maxDim.width, maxDim.height, interpolation, isPreserveAlpha, colorBack);
    }
    
    
    /**
     * Creates instance with same minimum and maximum dimension.
     * @param width both minimum and maximum width of the image
     * @param height both minimum and maximum height of the image
     * @param interpolation interpolation used on scaling
     * @param isPreserveAlpha whether the alpha of the image is preserved
     * @param colorBack background for the produced image
     */
    public ImageParamScale(int width, int height,
            Interpolation interpolation, boolean isPreserveAlpha, Color colorBack)   {
        this(width, height, width, height, interpolation, isPreserveAlpha, colorBack);
    }

    
    public ImageParamScale(int widthOutMin, int heightOutMin, int widthOutMax, int heightOutMax)  throws IllegalArgumentException    {
        this(widthOutMin, heightOutMin, widthOutMax, heightOutMax, null, true, null);
    }
    
    
    public ImageParamScale(int width, int height)   {
        this(width, height, width, height, null, true, null);
    }
    
    
    /**
     * Returns the corresponding value for {@linkplain RenderingHints#KEY_INTERPOLATION}.
     * @param interp interpolation algorithm; nullable
     * @return rendering hint value or null when <b>interp</b> is null
     */
    static final Object getInterpKey(ImageParamScale.Interpolation interp)   {
        // Null means no value is chosen for RenderingHints.KEY_INTERPOLATION.
        Object valInterpolation = null;    // Default value
        if ((null != interp))    {
            switch (interp) {
                case NearestNeighbor:
                    valInterpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                    break;
                case Bilinear:
                    valInterpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
                    break;
                case Bicubic:
                    valInterpolation = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
                    break;
                default:
                    // Do nothing (null is OK)
            }
        }
        return valInterpolation;
    }
    
    
    /**
     * Returns true whether the specified dimension fits with the sizes needed to by met.
     * @param width dimension around one axis
     * @param height dimension around other axis
     * @return true when the sizes are within the min and max range of this instance
     */
    public boolean isInRange(int width, int height)    {
        return ((width  <= widthOutMax) && (width >= widthOutMin)
                && (height <= heightOutMax) && (height >= heightOutMin));
    }
    

    public boolean isRangeSingle()   {
        return (widthOutMin == widthOutMax) && (heightOutMin == heightOutMax);
    }


    /**
     * Returns true whether this instance defines one exact output size
     * and the given size is the same.
     * @param width dimension around one axis
     * @param height dimension around other axis
     * @return true when the size is the single output size of this instance
     */
    public boolean isSame(int width, int height)    {
        // True only when min equals max on both axes and the size is exactly that value.
        return isRangeSingle() && isInRange(width, height);
    }
    
    
    /**
     * Calculates the scaling ratio of the argument size relative to the
     * maximum size of this instance.
     * 
     * @param sizeWidth original image size width (x-dimension) in pels
     * @param sizeDepth  original image size height (y-dimension) in pels
     * @param fill true to take the smaller ratio of the two dimensions (image covers the maximum size),
     *   false to take the larger one (image fits within the maximum size)
     * @return zoom (scale) coefficient between the current image size relative 
     *            to the maximum size of this instance
     */
    public double calcScaleCoefMax(int sizeWidth, int sizeDepth, boolean fill)   {
        return calcScaleCoef(sizeWidth, sizeDepth, widthOutMax, heightOutMax, fill);
    }
    
        
    int putWidthInRange(int value)   {
        return MathUtil.limitInRange(value, widthOutMin, widthOutMax);
    }
    
    int putHeightInRange(int value)  {
        return MathUtil.limitInRange(value, heightOutMin, heightOutMax);
    }

    
    private static final int offset(int sizeOut, int sizeCur)    {
        // Half of the surplus, which centers the smaller size. Integer division rounds down, so
        // offset(100, 61) is 19. A current size at least as large gives 0.
        return (sizeOut > sizeCur) ? (sizeOut - sizeCur) / 2 : 0;
    }

    
    /**
     * Calculates {@linkplain RoiDescriptor} from the given original size and this instance parameters.
     * For {@linkplain Method#Crop} and {@linkplain Method#Fill} the preference <b>fillIfAdaptive</b> is ignored.
     * @param sizeWidth original size of the image in pels
     * @param sizeDepth original size of the image in pels
     * @param fillIfAdaptive used for {@linkplain Method#Adaptive} only:
     *          true selects {@linkplain Method#Fill} and false selects {@linkplain Method#Crop}.
     * @return valid descriptor
     */
    RoiDescriptor calculateRoi(int sizeWidth, int sizeDepth, boolean fillIfAdaptive) {
    	Method method = this.method;
    	// Adaptive is resolved here, so the switch below only sees Crop or Fill. The default is
    	// reached only by a Method constant added later.
    	if (this.method == Method.Adaptive) {
    		method = fillIfAdaptive ? Method.Fill : Method.Crop;
    	}

        RoiDescriptor roi;
        switch(method) {
            case Crop:
                roi = cropRoi(sizeWidth, sizeDepth);
                break;
            case Fill:
                roi = fillRoi(sizeWidth, sizeDepth);
                break;
            default:
                throw new IllegalStateException();
        }
        return roi;
    }
    
    
    /**
     * Calculates descriptor for {@linkplain Method#Fill}: the image is scaled down
     * so that it fits entirely within the maximum size of this instance and is centered.
     *
     * @param sizeWidth original size of the image in pels
     * @param sizeDepth original size of the image in pels
     * @return valid descriptor
     */
    private RoiDescriptor fillRoi(int sizeWidth, int sizeDepth) {
        // fill=false takes the larger ratio so the whole image fits. Clamping at 1.0 means the
        // image is never enlarged. For example, 800x400 into a 200x200 maximum gives ratios 4 and
        // 2, coefficient 4, and a scaled size of 200x100.
        double coefScale = Math.max(calcScaleCoefMax(sizeWidth, sizeDepth, false), 1.0);
        
        // The scaled size is then kept within the min and max of this instance to give the output
        // size.
        int widthHole = putWidthInRange((int)(sizeWidth / coefScale));
        int heightHole = putHeightInRange((int)(sizeDepth / coefScale));
        // The ROI coincides with the dimension of the image
        int widthRoi = sizeWidth;
        int heightRoi = sizeDepth;
        // Size of the scaled image drawn into the output
        int widthSrc = (int)(sizeWidth / coefScale);
        int heightSrc = (int)(sizeDepth / coefScale);
        // Offsets centering the scaled image within the output
        int offsetHole = offset(widthHole, (int)(sizeWidth / coefScale));
        // When the range makes the output larger than the scaled image, the image is centered on
        // both axes; a 100-pel high image in a 200-pel output gets an offset of 50.
        int depthHole = offset(heightHole, (int)(sizeDepth / coefScale));
        // The whole image is used, so no offset in the source
        int offsetRoi = 0;
        int depthRoi = 0;
        
        return new RoiDescriptor(coefScale, offsetRoi, depthRoi, widthRoi, heightRoi, widthHole, heightHole, offsetHole, depthHole, widthSrc, heightSrc);
    }
    
    
    /** 
     * Calculates descriptor for {@linkplain Method#Crop}: the image is scaled so that it covers
     * the output size (limited by the min and max of this instance) and the centered part of the
     * source which falls outside of it is cropped.
     *
     * @param sizeWidth original size of the image in pels
     * @param sizeDepth original size of the image in pels
     * @return valid descriptor with a set ROI
     */
    private RoiDescriptor cropRoi(int sizeWidth, int sizeDepth) {
        // fill=true takes the smaller ratio so the scaled image covers the output, and the excess
        // is cropped. Clamping at 1.0 means the source is never enlarged.
        double coefScale = Math.max(calcScaleCoefMax(sizeWidth, sizeDepth, true), 1.0);
        // Out dimension of the original image
        int widthRoi = sizeWidth;
        int heightRoi = sizeDepth;
        // Clip the size to be within min and max
        int widthHole = putWidthInRange(sizeWidth);
        int heightHole = putHeightInRange(sizeDepth);
        // Part of the source image which is scaled to the output
        int widthSrc = Math.min((int)(widthHole * coefScale), sizeWidth);
        // For example, 800x400 with a 200x200 output gives coefficient 2, so a 400x400 source area
        // is used. The min caps that area at the image size.
        int heightSrc = Math.min((int)(heightHole * coefScale), sizeDepth);
        // Offsets of the cropped part in the source image
        int offsetRoi = offset(widthRoi, widthSrc);
        // The cropped area is centered. In the example the horizontal offset is (800 - 400) / 2 =
        // 200 and the vertical offset is 0.
        int depthRoi = offset(heightRoi, heightSrc);
        // When the image is smaller than the output, only the image size is drawn, centered in the
        // output; 100 in 200 gives an offset of 50.
        int offsetHole = Math.min(sizeWidth, widthHole);
        int depthHole = Math.min(sizeDepth, heightHole);
        int offsetSrc = offset(widthHole, offsetHole);
        int depthSrc = offset(heightHole, depthHole);
        
        return new RoiDescriptor(coefScale, offsetRoi, depthRoi, widthSrc, heightSrc, widthHole, heightHole, offsetSrc, depthSrc, offsetHole, depthHole);
    }

    
    @Override
    public String toString() {
        return "min=" + widthOutMin + 'x' + heightOutMin + ", max=" + widthOutMax + 'x' + heightOutMax
                + ", " + "Interpolation=" + interpolation + ", Method=" + method + ", PreserveAlpha=" + isPreserveAlpha
                        + ", Background=" + ((null != colorBack) ? colorBack : "Default");
    }
    
    
    @Override
    public int compareTo(ImageParamScale other)   {
        int stat = 0;
        // Ordering keys, in order: max size, min size, interpolation, alpha flag, background,
        // method.
        if ((stat = MathUtil.compare(widthOutMax, other.widthOutMax)) == 0)
            if ((stat = MathUtil.compare(heightOutMax, other.heightOutMax)) == 0)
                if ((stat = MathUtil.compare(widthOutMin, other.widthOutMin)) == 0)
                    if ((stat = MathUtil.compare(heightOutMin, other.heightOutMin)) == 0)
                        if ((stat = MathUtil.compare(interpolation, other.interpolation)) == 0)
                            if ((stat = ((isPreserveAlpha == other.isPreserveAlpha) ? 0 : (isPreserveAlpha ? 1 : -1)))
                                        == 0)
                                if ((null != colorBack) && (null != other.colorBack)) {
                                    // Colors are ordered by their ARGB value, so equals treats
                                    // colors with the same getRGB as equal.
                                    if ((stat = MathUtil.compare(colorBack.getRGB(), other.colorBack.getRGB())) == 0)
                                        stat = method.compareTo(other.method);
                                }
                                else {  // When one of them is null
                                    // A null background sorts before a non-null one.
                                    stat = ((null != colorBack) ? 1 : (((null != other.colorBack) ? -1 : 0)));
                                    if (0 == stat)
                                        stat = method.compareTo(other.method);
                                }
        return stat;
    }

    
    @Override
    public boolean equals(Object obj)   {
        if (this == obj)
            return true;
        if ((null == obj) || (getClass() != obj.getClass()))
            return false;
        // Equality is defined by compareTo, so equals and the ordering always agree.
        return (0 == compareTo((ImageParamScale)obj));
    }
    
    
    @Override
    public int hashCode()  {
        // Uses the same fields as compareTo. Color.hashCode is its ARGB value, matching the getRGB
        // comparison.
        return (31 * (31 * (31 * (31 * (31 * (31 * (31 * widthOutMin + heightOutMin) + widthOutMax) + heightOutMax)
                + ((null != interpolation) ? interpolation.hashCode() : 0)) + (isPreserveAlpha ? 1 : 0))
                + ((null != colorBack) ? colorBack.hashCode() : 0)) + ((null != method) ? method.hashCode() : 0));
    }
    
    /**
     * Calculates the scaling ratio of given image size to the given output size.
     *
     * @param widthIn original image size width (x-dimension)
     * @param depthIn  original image size height (y-dimension)
     * @param widthOut output width
     * @param heightOut output height
     * @param fill true to take the smaller of the width and height ratios (the image covers the output),
     *   false to take the larger one (the whole image fits within the output)
     * @return the ratio zoom (scale) coefficient between the image size and the output size
     */
    public static final double calcScaleCoef(int widthIn, int depthIn, int widthOut, int heightOut, boolean fill)  {
        // Callers in this class pass validated positive output sizes, so the divisor is non-zero
        // for them.
        double coefWidth = (double)widthIn / widthOut;
        double coefHeight = (double)depthIn / heightOut;
        double coefScale;
        // A coefficient above 1 means shrinking. For example, 800x400 into 200x200 gives ratios 4
        // and 2: fill returns 2 (the image covers the output), otherwise 4 (the image fits within
        // it).
        if (coefWidth > coefHeight) {
            coefScale = fill ? coefHeight : coefWidth;
        }
        else  {
            coefScale = fill ? coefWidth : coefHeight;
        }

        return coefScale;
    }
    
    
    
}
