package com.zalrelix.commonutil.media.image;

import com.zalrelix.commonutil.dev.ILogger;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Image conversions shared by the image utilities, and their switches read from the common
 * utilities' logger properties.
 */
final class ImageConversion
{
    private static final ILogger LOG = com.zalrelix.commonutil.dev.CommonUtilLog.getLogger();

    /** Dump whole images to the info log while scaling (tag ImageTraceData, default off). */
    static final boolean traceData = LOG.getTag("ImageTraceData", false);

    /** Register the GIF writer when the JRE has none (tag ImageRegisterGifWriter, default on). */
    static final boolean registerGifWriter = LOG.getTag("ImageRegisterGifWriter", true);

    /** Turn translucent images into indexed ones before writing GIF (tag ImageGifIndexTranslucent, default on). */
    static final boolean gifIndexTranslucent = LOG.getTag("ImageGifIndexTranslucent", true);

    /** Bytes of image data dumped in log descriptions, 0 for none (tag ImageTraceDataBytes). */
    static final int traceDataBytes = LOG.getTag("ImageTraceDataBytes", 0);

    private ImageConversion()    {}

    /**
     * The image as a BufferedImage. A BufferedImage is returned as it is, unless it has alpha that
     * is not to be kept: then it is drawn over back. Other images are loaded and drawn.
     */
    static BufferedImage toBufferedImage(Image image, Color back, boolean preserveAlpha)
    {
        if (null == image)    throw new NullPointerException("image");

        if (image instanceof BufferedImage)
        {
            final BufferedImage bi = (BufferedImage) image;
            if (preserveAlpha || false == ImageUtil.hasAlpha(bi))    return bi;
            return drawScaled(bi, bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB, back);
        }

        // ImageIcon waits until a toolkit image is loaded
        final Image loaded = new ImageIcon(image).getImage();
        final int width = loaded.getWidth(null);
        final int height = loaded.getHeight(null);
        if (width <= 0 || height <= 0)    throw new IllegalArgumentException("Cannot load image: " + image);

        return drawScaled(loaded, width, height, preserveAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB, preserveAlpha ? null : back);
    }

    /**
     * The icon painted into a BufferedImage; an ImageIcon or a multi-frame icon gives its (first)
     * image.
     */
    static BufferedImage toBufferedImage(Icon icon, Color back, boolean preserveAlpha)
    {
        if (null == icon)    throw new NullPointerException("icon");

        if (icon instanceof ImageIcon)
            return toBufferedImage(((ImageIcon) icon).getImage(), back, preserveAlpha);
        if (icon instanceof IconMultiFrame)
            return toBufferedImage(((IconMultiFrame) icon).getMultiFrameImage().getFrame(0).getImage(), back, preserveAlpha);

        final int width = icon.getIconWidth();
        final int height = icon.getIconHeight();
        final BufferedImage image = BlankImage.create(width, height, preserveAlpha, preserveAlpha ? null : back);
        final Graphics2D gfx = image.createGraphics();
        try
        {
            icon.paintIcon(null, gfx, 0, 0);
        }
        finally
        {
            gfx.dispose();
        }
        return image;
    }

    /** The icon as a multi-frame image, keeping every frame of a multi-frame icon. */
    static ImageMultiFrame toMultiFrame(Icon icon, Color back)
    {
        if (icon instanceof IconMultiFrame)
            return ((IconMultiFrame) icon).getMultiFrameImage();
        return ImageMultiFrame.wrapImage(toBufferedImage(icon, back, true), back);
    }

    /**
     * A new width x height image of the given BufferedImage type, filled with back when it is not
     * null, with the image drawn over it scaled to the whole size.
     */
    static BufferedImage drawScaled(Image image, int width, int height, int type, Color back)
    {
        final BufferedImage out = new BufferedImage(width, height, type);
        final Graphics2D gfx = out.createGraphics();
        try
        {
            if (null != back)
            {
                gfx.setColor(back);
                gfx.fillRect(0, 0, width, height);
            }
            gfx.drawImage(image, 0, 0, width, height, null);
        }
        finally
        {
            gfx.dispose();
        }
        return out;
    }

    /** A width x height image of the indexed color model. */
    static BufferedImage createIndexed(int width, int height, IndexColorModel cm)
    {
        return new BufferedImage(cm, cm.createCompatibleWritableRaster(width, height), cm.isAlphaPremultiplied(), null);
    }

    /**
     * True for an indexed color model with transparent entries: its palette can be rebuilt when
     * scaling, and it is written to PNG as ARGB.
     */
    static boolean isIndexedTranslucent(ColorModel cm)
    {
        return cm instanceof IndexColorModel && Transparency.OPAQUE != cm.getTransparency();
    }

    /** Short description of a color model for the log. */
    static String describe(ColorModel cm)
    {
        if (null == cm)    return "null";
        final StringBuilder sb = new StringBuilder(64);
        sb.append(cm.getClass().getSimpleName())
            .append(" bits=").append(cm.getPixelSize())
            .append(" alpha=").append(cm.hasAlpha())
            .append(" transparency=").append(cm.getTransparency());
        if (cm instanceof IndexColorModel)
        {
            final IndexColorModel icm = (IndexColorModel) cm;
            sb.append(" map=").append(icm.getMapSize()).append(" transparentPixel=").append(icm.getTransparentPixel());
        }
        return sb.toString();
    }
}
