/*
 * Decodes image bytes, draws them turned by the given number of degrees onto a new canvas sized to
 * the rotated bounds, and encodes the canvas as JPEG. The angle is used twice. It gives the canvas
 * size, through the bounds of a pure rotation about the origin. It also gives the drawing
 * transform from ImageTransforms.createTransform, together with the source width and height. Write
 * failures are logged rather than thrown, so the caller always gets an array back.
 */
package qnext.external.services.sphoto.handlers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageTransforms;
import qnext.external.services.lib.image.format.ImageFormat;
import qnext.external.services.lib.image.writer.ImageWriterException;
import qnext.external.services.lib.image.writer.StreamWriter;
import qnext.external.services.lib.image.writer.WriteOptions;

//=============================================================================
/**
 *
 * Encapsulates logic used to rotate a byte array representing a picture.
 */
public class ImageRotator
//=============================================================================
{


    //-------------------------------------------------------------------------
    public static byte[] rotate ( final byte[] aImage, final int rotation )
    //-------------------------------------------------------------------------
    {
        DecodedImage lDecodedImage = new DecodedImage();
        lDecodedImage.setData(aImage);
        BufferedImage lSource = lDecodedImage.getImage();
        int                lSourceWidth        = lSource.getWidth();
        int                lSourceHeight       = lSource.getHeight();

        // A rotation about the origin, with degrees turned into radians (90 becomes pi/2); it is
        // used only to measure the rotated width and height for the canvas.
        AffineTransform  lRotation   = AffineTransform.getRotateInstance(Math.toRadians(rotation));
        Rectangle        lBounds     = ImageTransforms.transformedBounds(lRotation,
                                                                          lSourceWidth,
                                                                          lSourceHeight);
        // A new TYPE_3BYTE_BGR image has no alpha and starts all black, so any canvas area the
        // rotated picture does not cover stays black.
        BufferedImage    lDest       = new BufferedImage(lBounds.width, lBounds.height,
                                                                          BufferedImage.TYPE_3BYTE_BGR);

        // Declared outside the try so that the finally block can dispose of the graphics context
        // even when drawing throws.
        Graphics2D lGraphics = null;
        try
        {
            // The drawing transform comes from ImageTransforms with the same angle and source
            // size; lRotation above only sized the canvas.
            AffineTransform lTransform = ImageTransforms.createTransform(rotation,true, lSourceWidth, lSourceHeight);
            lGraphics = (Graphics2D)lDest.getGraphics();
            lGraphics.drawImage(lSource, lTransform,null);
        }
        finally
        {
            if ( null != lGraphics )
            {
                lGraphics.dispose();
            }
        }
        // Collects the encoded bytes in memory; if the writer fails, the caller gets whatever was
        // written before the failure, possibly an empty array.
        ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
        try
        {
            StreamWriter     lWriter = new StreamWriter();
            WriteOptions lOptions = new WriteOptions();

            // Writes the whole canvas, from origin 0,0 over the full rotated width and height.
            lOptions.setX(0);
            lOptions.setY(0);
            lOptions.setWidth(lBounds.width);
            lOptions.setHeight(lBounds.height);
            lOptions.setScale(lBounds.width);
            lOptions.setQuality(lBounds.height);
            lOptions.setFormat(ImageFormat.JPEG);
            // Black matches the uncovered canvas area left by the rotation.
            lOptions.setBackground(Color.BLACK);
            lWriter.write(lDest, lOptions, lByteArrayOutputStream);
        }
        catch ( ImageWriterException aEx )
        {
            DebugLog.log( aEx );
        }
        catch ( IOException aEx )
        {
            DebugLog.log(aEx);
        }

        byte[] lRotatedArray = lByteArrayOutputStream.toByteArray();

        return lRotatedArray;
    }

//=============================================================================
}//class ImageRotator
//=============================================================================
