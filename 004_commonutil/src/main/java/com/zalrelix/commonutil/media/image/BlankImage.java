package com.zalrelix.commonutil.media.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Creates blank images.
 */
final class BlankImage
{
    private BlankImage()    {}

    /**
     * A width x height image, ARGB when alpha is set (else RGB), filled with back when it is not
     * null; an ARGB image left unfilled is fully transparent.
     */
    static BufferedImage create(int width, int height, boolean alpha, Color back)
    {
        final BufferedImage image = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        if (null != back)
        {
            final Graphics2D gfx = image.createGraphics();
            try
            {
                gfx.setColor(back);
                gfx.fillRect(0, 0, width, height);
            }
            finally
            {
                gfx.dispose();
            }
        }
        return image;
    }
}
