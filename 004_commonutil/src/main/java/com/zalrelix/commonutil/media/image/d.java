package com.zalrelix.commonutil.media.image;

import java.awt.Rectangle;

/**
 * Scale and crop descriptor computed by ImageParamScale: the region of the source image, the size
 * of the output canvas, and the rectangle of the canvas the region is drawn into.
 */
final class d
{
    /** Scale coefficient: source pels per output pel. */
    final double new_;
    /** Source region: x, y, width, height. */
    final int char_, do_, int_, if_;
    /** Output canvas width and height. */
    final int try_, byte_;
    /** Destination rectangle on the canvas: x, y, width, height. */
    final int for_, case_, a, else_;

    d(double coefScale,
        int xIn, int yIn, int widthIn, int heightIn,
        int widthOut, int heightOut,
        int xScale, int yScale, int widthScale, int heightScale)
    {
        new_ = coefScale;
        char_ = xIn;
        do_ = yIn;
        int_ = widthIn;
        if_ = heightIn;
        try_ = widthOut;
        byte_ = heightOut;
        for_ = xScale;
        case_ = yScale;
        a = widthScale;
        else_ = heightScale;
    }

    /** The source region as a rectangle. */
    Rectangle if_()
    {
        return new Rectangle(char_, do_, int_, if_);
    }

    @Override
    public String toString()
    {
        return "Scale=" + new_ + ", RectIn=" + char_ + 'x' + do_ + ',' + int_ + 'x' + if_
            + ", SizeOut=" + try_ + 'x' + byte_ + ", RectOut=" + for_ + 'x' + case_ + ',' + a + 'x' + else_;
    }
}
