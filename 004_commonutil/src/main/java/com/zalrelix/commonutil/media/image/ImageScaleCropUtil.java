/*
 * Scales and crops images, single or multi-frame, to the geometry computed by ImageParamScale. The
 * public entry points convert an Image or Icon into a BufferedImage or ImageMultiFrame. When the
 * size is already in range they return the input untouched; otherwise calculateRoi supplies a
 * source rectangle, an output canvas and a destination rectangle. scaleCropRect does the pixel
 * work: it chooses an output color model, fills or clears the margins around the destination, then
 * draws the source rectangle scaled into it. For multi-frame input, each frame is cut to the
 * region and scaled into its own smaller image, placed by offset.
 */
package com.zalrelix.commonutil.media.image;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.dev.ILogger;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

public final class ImageScaleCropUtil
{    
    private static final ILogger logger =   com.zalrelix.commonutil.dev.CommonUtilLog.getLogger();
    private static final boolean infoEnabled = logger.canLogInfo("Image");
    private static final boolean traceAll = true;
    
    private ImageScaleCropUtil()    {}
    
    /**
     * Single-image path: calculateRoi gets false for its multi-frame flag, and isPreserveAlpha is
     * passed on as usePrefModel.
     */
    private static final BufferedImage scaleCropImage(BufferedImage imageIn, ImageParamScale imageScale)
    {
        if (null == imageIn) throw new NullPointerException("imageIn");
        if (null == imageScale)    throw new NullPointerException("Scale params");
        
        final int wIn = imageIn.getWidth();
        final int hIn = imageIn.getHeight();
        
        // Already within range: the same object is returned, not a copy.
        if (imageScale.isInRange(wIn, hIn))    return imageIn;
        
        final RoiDescriptor roi = imageScale.calculateRoi(wIn, hIn, false);
        
        return scaleCropRect(
            imageIn,
            
            roi.xIn,        roi.yIn,        roi.widthIn, roi.heightIn,
            roi.widthOut,        roi.heightOut,        roi.xScale, roi.yScale, roi.widthScale, roi.heightScale,
            
            imageScale.isPreserveAlpha, imageScale.colorBack, imageScale.interpolation);
    }
    
    /**
     * The source rectangle (xIn, yIn, widthIn, heightIn) is drawn scaled into the destination
     * rectangle (xScale, yScale, widthScale, heightScale) on a new canvas of widthOut by
     * heightOut. fillColor may be null, and interpolation may be reassigned below.
     */
    private static final BufferedImage scaleCropRect(BufferedImage imageIn,
        int xIn,      int yIn,    int widthIn,    int heightIn,
        int widthOut, int heightOut,
        int xScale,   int yScale, int widthScale, int heightScale,
        boolean usePrefModel,
        Color fillColor, ImageParamScale.Interpolation interpolation)
    {
        if (ImageConversion.traceData)    logger.traceInfo("Image", DbgEx.toStringData("Input image:", imageIn, 0));
        
        final int wIn = imageIn.getWidth();
        final int hIn = imageIn.getHeight(); 
        
        final int xScaleEnd = xScale + widthScale;
        final int yScaleEnd = yScale + heightScale;
        
        // True when the destination leaves margins on the canvas. Example: a 100x80 canvas with a
        // 100x60 destination at y 10 needs fill, while a destination equal to the canvas does not.
        final boolean needFill = widthScale < widthOut || heightScale < heightOut;
        
        ColorModel cmIn = imageIn.getColorModel();        
        final boolean isHasAlpha = ImageUtil.hasAlpha(cmIn);
        
        // imageOut stays null unless a special case below builds it. transparentColor, once set,
        // becomes the drawImage background that replaces transparent source pixels.
        BufferedImage imageOut = null;
        Color transparentColor = null;
        
        final boolean canRebuildModel = ImageConversion.isIndexedTranslucent(cmIn);
        
        if (cmIn instanceof IndexColorModel)
        {
            if (isHasAlpha)
            {
                // Only a palette with a single transparent index (BITMASK) that ImageConversion
                // accepts is rebuilt. Other palettes with alpha fall through to the generic output
                // below.
                if (canRebuildModel && cmIn instanceof IndexColorModel && cmIn.getTransparency() == Transparency.BITMASK)
                {
                    final IndexColorModel    cmInIndex = (IndexColorModel) cmIn;
                    
                    final int mapSizeIn = cmInIndex.getMapSize();
                    // Sized for an 8-bit palette; getRGBs fills the first mapSizeIn entries.
                    final int[] rgbsIn = new int[256];
                    
                    final int transpPixel = cmInIndex.getTransparentPixel();
                    cmInIndex.getRGBs(rgbsIn);
                    
                    // rebuild the palette without duplicate colors, transparent entry moved last
                    final Set<Integer>   sortSet = new LinkedHashSet<Integer>(rgbsIn.length);
                    final int transparentRgb = rgbsIn[transpPixel];

                    // The LinkedHashSet drops repeated colors while keeping first-seen order.
                    for (int i = 0; i < mapSizeIn; i++)    sortSet.add(rgbsIn[i]);
                    
                    
                    int transpPixelNew = -1;
                    int black = -1;
                    int j=0;
                    
                    // Writes the deduplicated colors back to the front of rgbsIn. It also records
                    // the first index of opaque black and the new index of the transparent color.
                    for (final int color : sortSet)
                    {
                        rgbsIn[j] = color;
                        
                        if (black == -1 && color == Color.BLACK.getRGB())    black = j;
                        if (transpPixelNew == -1 && color == transparentRgb)   transpPixelNew = j;
                        
                        j++;
                    }
                 
                    // Swaps the transparent entry into the last used slot. Example: palette red,
                    // T, green, red with T transparent dedups to red, T, green with T at 1; the
                    // swap gives red, green, T and index 2.
                    if (transpPixelNew != -1)
                    {
                        rgbsIn[transpPixelNew] = rgbsIn[sortSet.size()-1];
                        rgbsIn[sortSet.size()-1] = transparentRgb;
                        transpPixelNew = sortSet.size()-1;
                    }
                    
                    // 8 bits per pixel, hasAlpha true and the rebuilt transparent index; the
                    // transfer type comes from the input.
                    final IndexColorModel    pm = new IndexColorModel(
                            Byte.SIZE, sortSet.size(),
                            rgbsIn, 0,
                            true, transpPixelNew,
                            cmInIndex.getTransferType());
                   
                    // The raster already has the canvas size, so the generic fallback below is
                    // skipped.
                    final WritableRaster pmRawOut =
                        pm.createCompatibleWritableRaster( widthOut, heightOut);
                    imageOut = new BufferedImage(pm, pmRawOut, pm.isAlphaPremultiplied(), null);
                    
                    // Applies when opaque black is in the palette and one of two cases holds.
                    // Either the transparent color has zero RGB bits, or, in a full 256-entry
                    // palette, the transparent index does not come after black. Then only
                    // nearest-neighbour drawing is used; otherwise the transparent color is kept
                    // as the drawImage background.
                    if (-1 != black && ((transparentRgb & 0xffffff) == 0
                            || transpPixelNew <= black && mapSizeIn >= 256))
                    {
                        // A null interpolation or NearestNeighbor is left as is; any other is
                        // replaced, with a warning.
                        if (null != interpolation && interpolation != ImageParamScale.Interpolation.NearestNeighbor)
                        {
                            if (infoEnabled)
                                logger.traceWarn("Image", "Cannot applied interpolation " + interpolation + " on color model: " + cmInIndex);
                                
                            interpolation = ImageParamScale.Interpolation.NearestNeighbor;
                        }
                    }
                    else
                    {
                        transparentColor = new Color(transparentRgb, true);
                    }
                }
                
            } 
            else if (needFill && usePrefModel)
            {
                // Opaque palette with margins to fill: the output stays indexed, built on the
                // input palette.
                imageOut = ImageConversion.createIndexed(widthOut, heightOut, (IndexColorModel) cmIn);
            }
        }
        else if (needFill && usePrefModel && !isHasAlpha)
        {
            // Opaque non-indexed input gets an ARGB canvas when margins exist. A new ARGB image
            // starts fully transparent, so margins that are not painted stay transparent.
            imageOut = new BufferedImage(widthOut, heightOut, BufferedImage.TYPE_INT_ARGB);
        }
        
        if (null == imageOut)
        {
            // Generic output. Types other than the two ARGB types reuse the input color model
            // through a compatible raster; the two ARGB types are recreated by type.
            final int typeIn = imageIn.getType();
            
            if (typeIn != BufferedImage.TYPE_4BYTE_ABGR && typeIn != BufferedImage.TYPE_INT_ARGB)
            {
                final WritableRaster rawOut = cmIn.createCompatibleWritableRaster(widthOut, heightOut);                
                imageOut = new BufferedImage(cmIn, rawOut, cmIn.isAlphaPremultiplied(), null);
            }
            else
            {
                imageOut = new BufferedImage(widthOut, heightOut, typeIn);
            }
        }
        
        ColorModel cmOut = imageOut.getColorModel(); 
        final boolean isAlphaOut = ImageUtil.hasAlpha(cmOut);
        
        if (infoEnabled)    logger.traceInfo("Image","Scale&Crop: SizeIn=" + wIn + 'x' + hIn + ", SizeOut=" + widthOut + 'x' + heightOut
            + ", RectIn=" + xIn + 'x' + yIn + ',' + widthIn + 'x' + heightIn
            + ", RectOut=" + xScale + 'x' + yScale + ',' + widthScale + 'x' + heightScale
            + ", TypeIn=" + imageIn.getType() + ", TypeOut=" + imageOut.getType() + "\n\tCMIn=" + ImageConversion.describe(cmIn) + "\n\tCMOut=" + ImageConversion.describe(cmOut));
        
        final Graphics2D  bGfx = imageOut.createGraphics();
        
        try
        {
            // Opaque output: the four margin strips around the destination are painted with
            // fillColor, and fillColor, possibly null, becomes the drawImage background. With a
            // 100x80 canvas and destination x 0..100, y 10..70, the left and right strips have
            // zero width and the top and bottom strips are 100x10.
            if (!isAlphaOut)
            {
                if (needFill && null != fillColor)
                {
                    bGfx.setColor(fillColor);
                    
                    bGfx.fillRect(0, 0,                    xScale,                        heightOut);
                    bGfx.fillRect( xScaleEnd,    yScale,                        widthOut - xScaleEnd, heightOut);
                    bGfx.fillRect(xScale ,    0,                            widthOut,             yScale);
                    bGfx.fillRect(xScale ,    yScaleEnd,    widthOut,             heightOut - yScaleEnd);
                }
                transparentColor = fillColor;
            }
            else if (cmOut instanceof IndexColorModel)
            {
                final IndexColorModel cmOutIndex = (IndexColorModel) cmOut;
                final int transpPixel = cmOutIndex.getTransparentPixel();
                
                // Indexed output with alpha: the whole canvas is cleared to the transparent
                // palette color with alpha 0, so areas left undrawn start fully transparent.
                if (transpPixel != -1)
                {
                    int colorAlpha = cmOutIndex.getRGB(transpPixel);
                    
                    bGfx.setBackground(new Color(colorAlpha & 0xffffff, true));
                    bGfx.clearRect(0, 0, widthOut, heightOut);
                }
            }
            
            // A null key leaves the Graphics2D default interpolation in place.
            Object interpKey = ImageParamScale.getInterpKey(interpolation);
            if (null != interpKey)    bGfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpKey);
            
            // Maps the source corners (xIn, yIn) to (xIn+widthIn, yIn+heightIn) onto the
            // destination corners. With a background color, transparent source pixels are drawn in
            // that color.
            if (null != transparentColor)
                bGfx.drawImage(imageIn, xScale, yScale, xScaleEnd, yScaleEnd, xIn, yIn, xIn + widthIn, yIn + heightIn, transparentColor, null);
            else
                bGfx.drawImage(imageIn, xScale, yScale, xScaleEnd, yScaleEnd, xIn, yIn, xIn + widthIn, yIn + heightIn, null);
        }
        finally
        {
            // Releases the graphics context even when drawing throws.
            bGfx.dispose();
        }
        
        if (ImageConversion.traceData)    logger.traceInfo("Image", DbgEx.toStringData("Scaled image:", imageOut, 0));
        
        return imageOut;
    }
    
    /**
     * imageScale is checked before conversion; the conversion uses the background color and alpha
     * preference from the parameters.
     */
    public static final BufferedImage scaleCropSingle(Image imageIn, ImageParamScale imageScale)
    {
        if (null == imageScale)    throw new NullPointerException("Scale params");
        
        return scaleCropImage(ImageConversion.toBufferedImage(imageIn, imageScale.colorBack, imageScale.isPreserveAlpha), imageScale);
    }
    
    public static final BufferedImage scaleCropSingle(Icon iconIn, ImageParamScale imageScale) throws NullPointerException
    {
        if (null == imageScale)    throw new NullPointerException("Scale params");
        
        return scaleCropImage(ImageConversion.toBufferedImage(iconIn, imageScale.colorBack, imageScale.isPreserveAlpha), imageScale);
    }
    
    /**
     * Returns the input itself when its size is already in range. Otherwise each frame is cut to
     * the region, and frames that end up empty are dropped, with their delay carried to the next
     * kept frame. If every frame is dropped, the result is a blank canvas.
     */
    public static final ImageMultiFrame scaleCropMultiple(ImageMultiFrame imageIn, ImageParamScale imageScale) throws NullPointerException
    {
        if (null == imageIn)    throw new NullPointerException("imageIn");
        if (null == imageScale)    throw new NullPointerException("Scale params");
        
        final int wIn = imageIn.getWidth();
        final int hIn = imageIn.getHeight();
        
        if (imageScale.isInRange(wIn, hIn))    return imageIn;
        
        // The flag tells calculateRoi whether more than one frame is present.
        final RoiDescriptor roi = imageScale.calculateRoi(wIn, hIn, imageIn.getCountFrame() > 1);
        // The region of the source canvas to keep, in canvas coordinates.
        final Rectangle rectScale = roi.rectIn();
        
        final int countFrame = imageIn.getCountFrame();
        final List<Frame> listFrame = new ArrayList<Frame>(countFrame);
        
        int delaySkipped = 0;
        // multi-frame images get each frame scaled to its own sub rectangle
        boolean isSubFrame = countFrame > 1;
        
        for (int i = 0; i < countFrame; i++)
        {
            final BufferedImage frameImage = imageIn.getFrame(i).getImage();
            final Frame frameIn = imageIn.getFrame(i);
            
            // The frame's bounds on the canvas. Their intersection with the region is moved back
            // into frame-local coordinates to serve as the source rectangle.
            final Rectangle rectFrame = new Rectangle(frameIn.getOffsetX(), frameIn.getOffsetY(), frameImage.getWidth(), frameImage.getHeight());
            final Rectangle rectIn = rectFrame.intersection(rectScale);
            rectIn.translate(-rectFrame.x, -rectFrame.y);
            
            // Offset into the output = destination origin + the frame's distance past the region
            // origin divided by roi.coefScale. Example: frame x 40, region x 20, divisor 2 gives 10
            // past roi.xScale.
            final int xOut = roi.xScale + (int) (Math.max(rectFrame.x - roi.xIn, 0) / roi.coefScale);
            final int yOut = roi.yScale + (int) (Math.max(rectFrame.y - roi.yIn, 0) / roi.coefScale);
            // Sizes use the same coefScale divisor. A frame outside the region gives an empty or
            // negative intersection, and so a non-positive size.
            final int wOut = (int) (rectIn.width / roi.coefScale);
            final int hOut = (int) (rectIn.height / roi.coefScale);
            
            // Only sub-frames are skipped, and their delay accumulates. Example: delays 100, 50,
            // 80 with the middle frame skipped give the third frame 130.
            if (isSubFrame && (wOut <= 0 || hOut <= 0))
            {
                delaySkipped += frameIn.getDelay();
                
                if (infoEnabled)
                    logger.traceInfo("Image", "Skip frame " + i + ": " + frameIn + "\n\tImage: " + imageIn + "\n\tScale: " + imageScale);
            }
            else
            {
                final Frame frameOut;
                
                // Reached only for a single-frame image: the frame is drawn at its destination
                // rectangle on the full output canvas, with margins, and placed at offset 0,0.
                if (!isSubFrame)
                {
                    final BufferedImage imageOut = scaleCropRect(frameImage,
                        rectIn.x, rectIn.y, rectIn.width, rectIn.height,
                        roi.widthOut, roi.heightOut,
                        xOut, yOut, wOut, hOut,
                        imageScale.isPreserveAlpha, imageScale.colorBack, imageScale.interpolation);
                    
                    frameOut = new Frame(imageOut, frameIn.getDelay() + delaySkipped, 0, 0, frameIn.getDisposalMethod());
                    isSubFrame = true;
                }
                else
                {
                    // Each sub-frame becomes an image of exactly wOut by hOut, with no margin,
                    // placed at xOut, yOut on the canvas.
                    final BufferedImage imageOut = scaleCropRect(frameImage,
                        rectIn.x, rectIn.y, rectIn.width, rectIn.height,
                        wOut, hOut,
                        0, 0, wOut, hOut,
                        imageScale.isPreserveAlpha, imageScale.colorBack, imageScale.interpolation);
                    
                    frameOut = new Frame(imageOut, frameIn.getDelay() + delaySkipped, xOut, yOut, frameIn.getDisposalMethod());
                }
                
                listFrame.add(frameOut);
                // A carried delay is added only to the next kept frame.
                delaySkipped = 0;
            }
        }
        
        final ImageMultiFrame imageOut;
        
        // No frame was kept, or none was present: a blank canvas of the output size in the
        // background color takes their place.
        if (listFrame.size() <= 0)
        {
            imageOut = ImageMultiFrame.wrapImage(BlankImage.create(roi.widthOut, roi.heightOut, true, imageScale.colorBack), imageScale.colorBack);
            
            if (infoEnabled)
                logger.traceInfo("Image", "Construct empty image ");
        }
        else
        {
            // Loop count and background come from the input; the canvas size comes from the region
            // calculation.
            imageOut = new ImageMultiFrame(listFrame.toArray(new Frame[listFrame.size()]), roi.widthOut, roi.heightOut,
                imageIn.getLoopCount(), imageIn.getBackground());
        }
        
        return imageOut;
    }
    
    public static final Icon scaleCrop(Icon iconIn, ImageParamScale imageScale) throws NullPointerException
    {
        if (null == imageScale)    throw new NullPointerException("Scale params");
        
        // Round trip: the Icon is turned into a multi-frame image, scaled and cropped, then turned
        // back into an Icon.
        return scaleCropMultiple(ImageConversion.toMultiFrame(iconIn, imageScale.colorBack), imageScale).toIcon();
    }
}
