/*
 * Tests whether a color model or rendered image carries transparency. An alpha channel counts, and
 * so does any transparency mode other than OPAQUE, such as an indexed palette with a transparent
 * pixel.
 */
package com.zalrelix.commonutil.media.image;

import java.awt.Transparency;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;

public final class ImageUtil
{
    private ImageUtil()    {}
    
    public static final boolean hasAlpha(RenderedImage image)
    {
        return hasAlpha(image.getColorModel());
    }
    
    public static final boolean hasAlpha(final ColorModel cm) throws NullPointerException
    {
        if (null == cm)    throw new NullPointerException("colorModel");
        
        return cm.hasAlpha() || cm.getTransparency() != Transparency.OPAQUE;
        
    }
}
