/*
 * Holds immutable settings for writing an image: one or more acceptable formats in preference
 * order, an optional background color, an optional quality in 0..1, and whether to ensure a file
 * extension. Every public constructor ends in one private constructor. That constructor validates
 * the format set and the quality, then wraps the set so it cannot be changed. When several formats
 * are allowed, getFormatPrefFor picks one per image: first by multi-frame support, then by
 * transparency support, then by order. equals and hashCode cover all four fields.
 */
package com.zalrelix.commonutil.media.image;

import com.zalrelix.commonutil.dev.ILogger;

import java.awt.Color;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class ImageParamWrite
{
    private static final ILogger logger =	com.zalrelix.commonutil.dev.CommonUtilLog.getLogger();
    private static final boolean infoEnabled = logger.canLogInfo("Image");
    /**
     * Background used at write time when none was given: the logger's color for tag
     * ImageColorWriteDef, with white passed as the fallback.
     */
    private static final Color defaultColor = logger.getTagColor("ImageColorWriteDef", Color.WHITE);
    
    /**
     * Non-empty, unmodifiable, and free of null and UNKNOWN. Its iteration order is the preference
     * order, so the first element is the primary format.
     */
    private final Set<ImageFormat>  formats;
    private final Color             colorBack;
    /**
     * Null means the writer's default quality; any other value has been checked to lie in 0..1.
     */
    private final Float             quality;
    private final boolean           ensureExtension;
    
    /**
     * copyListFormat decides whether the caller's set is copied into a new LinkedHashSet before
     * wrapping. Callers pass false only for a set they have just created themselves.
     */
    private ImageParamWrite(Set<ImageFormat> listFormat, Color colorBack, Float quality, boolean ensureExtension, boolean copyListFormat) throws NullPointerException, IllegalArgumentException
    {
        if (null == listFormat)            throw new NullPointerException("listFormat");
        if (listFormat.size() <= 0)        throw new IllegalArgumentException("empty listFormat");
        if (listFormat.contains(ImageFormat.UNKNOWN)) throw new IllegalArgumentException("listFormat contains UNKNOWN format");
        if (listFormat.contains(null))    throw new IllegalArgumentException("listFormat contains null format");
        // A null quality passes, and 0 and 1 themselves are accepted; 1.5 or -0.1 throw.
        if (null != quality && (quality < 0 || quality > 1))throw new IllegalArgumentException("quality out of range 0-1 " + quality);
        
        // The copy keeps the caller's insertion order and shields this object from later changes
        // to the caller's set. The unmodifiable wrapper keeps callers of getListFormat from
        // altering it.
        this.formats = Collections.unmodifiableSet(copyListFormat ? new LinkedHashSet<ImageFormat>(listFormat) : listFormat);
        
        this.colorBack          = colorBack;
        this.quality            = quality;
        this.ensureExtension    = ensureExtension;
    }
    
    /**
     * The LinkedHashSet parameter carries a preference order. The set is copied, so later changes
     * by the caller have no effect here.
     */
    public ImageParamWrite(LinkedHashSet<ImageFormat> listFormat, Color colorBack, Float quality, boolean ensureExtension) throws NullPointerException, IllegalArgumentException
    {
        this(listFormat, colorBack, quality, ensureExtension, true);
    }
    
    public ImageParamWrite(ImageFormat format, Color colorBack, Float quality) throws NullPointerException, IllegalArgumentException
    {
        // EnumSet.of throws NullPointerException on a null format. The fresh one-element set needs
        // no copy, and ensureExtension is false.
        this(EnumSet.of(format), colorBack, quality, false, false);
    }
    
    public ImageParamWrite(ImageFormat format) throws NullPointerException
    {
        // No background and no quality, so the write-time defaults apply.
        this(format, null, null);
    }
    
    public final ImageFormat getImageFormat()
    {
        // First element in iteration order. The constructor guarantees the set is non-empty, so
        // next() cannot fail.
        return formats.iterator().next();
    }
    
    public Set<ImageFormat> getListFormat()
    {
        return formats;
    }
    
    public final boolean isFormatDesired(ImageFormat format)
    {
        return formats.contains(format);
    }
    
    public final boolean isOneFormatDesired(Set<ImageFormat> listIn) throws NullPointerException
    {
        if (null == listIn)    throw new NullPointerException("listIn");
        
        // Returns true at the first element that is also in the format set; an empty listIn yields
        // false.
        for (ImageFormat f : listIn)
            if (formats.contains(f))
                return true;
        return false;
        
    }
    
    public final Color getColorBack()
    {
        return colorBack;
    }
    
    final Color getColorBackForWrite()
    {
        // Package-private: used at write time so that a null background falls back to
        // defaultColor.
        return null != colorBack ? colorBack : defaultColor;
    }
    
    public Float getQuality()
    {
        return quality;
    }
    
    public boolean shouldEnsureExtension()
    {
        return ensureExtension;
    }
    
    @Override public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        
        if (null == obj || getClass() != obj.getClass())
            return false;
        
        ImageParamWrite cmp = (ImageParamWrite) obj;
        // Null-safe comparison: two null colors are equal, while a null and a non-null color are
        // not. Quality is compared the same way below.
        if (null != colorBack ? !colorBack.equals(cmp.colorBack) : null != cmp.colorBack)
            return false;
        
        if (null != quality ? !quality.equals(cmp.quality) : null != cmp.quality)
            return false;
        
        if (ensureExtension != cmp.ensureExtension)
           return false;
        
        // Set equality compares membership only and does not depend on iteration order.
        return formats.equals(cmp.formats); 
    }
    
    @Override public int hashCode()
    {
        // Combines the same four fields as equals with the usual 31 multiplier, so equal objects
        // hash equally; null fields contribute 0.
        int result = formats.hashCode();
        
        result = 31 * result + (null != colorBack ? colorBack.hashCode() : 0);
        result = 31 * result + (null != quality ? quality.hashCode() : 0);
        result = 31 * result + (ensureExtension ? 1 : 0);
        
        return result;
    }
    
    @Override public String toString()
    {
        // A single format prints as format=X and several as formats=[...]; a null color or quality
        // prints as Default.
        return (formats.size() > 1 ? "formats=" + formats.toString() : ("format=" + formats.iterator().next()))
        + ", color=" + (null != colorBack ? colorBack : "Default")
        + ", quality=" + (null != quality ? quality : "Default") + ", ensureExtension=" + ensureExtension;
    }
    
    /**
     * Package-private. Throws NullPointerException on a null image even when only one format is
     * allowed, because the check comes first.
     */
    final ImageFormat getFormatPrefFor(ImageMultiFrame image)
    {
        if (null == image)    throw new NullPointerException("image");
        
        // With only one format there is no choice to make.
        if (formats.size() == 1)    return formats.iterator().next();
        
        
        ImageFormat format = null;
        
        // Multi-frame images take the first format, in preference order, that supports multiple
        // frames; if none does, the transparency test below still runs. Example: with formats A,
        // B, C where only C supports frames, a three-frame image gets C.
        if (image.getCountFrame() > 1)
        {
            for (ImageFormat f : formats)
            {
                if (f.isSupportMultiFrame())
                {
                    format = f;
                    break;
                }
            }
        }
        
        if (null == format)
        {
            // Only the first frame's transparency, an AWT Transparency value, is tested against
            // each format in order.
            final int transparency = image.getFrame(0).getImage().getTransparency();
            
            for (ImageFormat f : formats)
            {
                if (f.isSupportTransparency(transparency))
                {
                    format = f;
                    break;
                }
            }
        }
        
        // No format passed either test, so the primary format is used.
        if (null == format)    format = formats.iterator().next();
            
        // Logs only when the choice differs from the primary format; the != compares enum
        // constants by identity.
        if (infoEnabled && format != getImageFormat())
            logger.traceInfo("Image", "Use preferred format '" + format + "' from: " + formats);
        
        return format;
    }
}
