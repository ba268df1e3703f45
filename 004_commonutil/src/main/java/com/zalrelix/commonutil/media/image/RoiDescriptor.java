package com.zalrelix.commonutil.media.image;

import java.awt.Rectangle;

/**
 * Scale and crop descriptor computed by ImageParamScale: the region of the source image, the size
 * of the output canvas, and the rectangle of the canvas the region is drawn into.
 */
final class RoiDescriptor
{
    /** Scale coefficient: source pels per output pel. */
    final double coefScale;
    /** Source region: x, y, width, height. */
    final int xIn, yIn, widthIn, heightIn;
    /** Output canvas width and height. */
    final int widthOut, heightOut;
    /** Destination rectangle on the canvas: x, y, width, height. */
    final int xScale, yScale, widthScale, heightScale;

    RoiDescriptor(double coefScale,
        int xIn, int yIn, int widthIn, int heightIn,
        int widthOut, int heightOut,
        int xScale, int yScale, int widthScale, int heightScale)
    {
        this.coefScale = coefScale;
        this.xIn = xIn;
        this.yIn = yIn;
        this.widthIn = widthIn;
        this.heightIn = heightIn;
        this.widthOut = widthOut;
        this.heightOut = heightOut;
        this.xScale = xScale;
        this.yScale = yScale;
        this.widthScale = widthScale;
        this.heightScale = heightScale;
    }

    /** The source region as a rectangle. */
    Rectangle rectIn()
    {
        return new Rectangle(xIn, yIn, widthIn, heightIn);
    }

    @Override
    public String toString()
    {
        return "Scale=" + coefScale + ", RectIn=" + xIn + 'x' + yIn + ',' + widthIn + 'x' + heightIn
            + ", SizeOut=" + widthOut + 'x' + heightOut + ", RectOut=" + xScale + 'x' + yScale + ',' + widthScale + 'x' + heightScale;
    }
}
