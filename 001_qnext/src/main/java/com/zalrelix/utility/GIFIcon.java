/*
 * Builds a Swing icon from GIF bytes in two passes. The superclass decodes the bytes for display,
 * while an ImageIO reader over the same bytes counts the frames and decodes frame 0 by itself, so
 * isAnimated and getFirstFrame answer from that second pass. The displayed image is then scaled
 * down to fit the given box, and the raw bytes are kept unchanged for getData.
 */
package com.zalrelix.utility;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

/**
 * An icon made from GIF data, animated when the data holds more than one frame, and shown
 * within the given size. The data stays available for storing.
 */
public class GIFIcon extends ImageIcon {

   private static final long serialVersionUID = 1L;

   private final byte[] data;
   /**
    * Stays 1 when no ImageIO reader matches the bytes or reading fails before the count, so such
    * data reports as not animated.
    */
   private int frameCount = 1;
   private Image firstFrame = null;

   public GIFIcon(byte[] data, int maxWidth, int maxHeight) {
      super(data);
      this.data = data;
      ImageInputStream in = null;
      ImageReader reader = null;
      try {
         in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
         Iterator readers = ImageIO.getImageReaders(in);
         if (readers.hasNext()) {
            reader = (ImageReader)readers.next();
            reader.setInput(in);
            // Passing true allows the reader to go through the whole stream to count the frames.
            frameCount = reader.getNumImages(true);
            BufferedImage frame = reader.read(0);
            firstFrame = frame;
         }
      } catch (Exception exc) {
         // On any reading failure the first frame falls back to the whole image the superclass
         // decoded.
         firstFrame = getImage();
      } finally {
         if (reader != null) {
            reader.dispose();
         }
         if (in != null) {
            try {
               in.close();
            } catch (Exception exc) {
            }
         }
      }
      int w = getIconWidth();
      int h = getIconHeight();
      // Only shrinks, never enlarges: 200x100 into 50x50 gives scale min(0.25, 0.5) = 0.25 and so
      // 50x25, and Math.max keeps each side at least 1 pixel.
      if (w > maxWidth || h > maxHeight) {
         double scale = Math.min((double)maxWidth / w,(double)maxHeight / h);
         setImage(getImage().getScaledInstance(Math.max(1,(int)(w * scale)),Math.max(1,(int)(h * scale)),Image.SCALE_DEFAULT));
      }
   }

   /**
    * GIF data starts with "GIF87a" or "GIF89a".
    */
   public static boolean isGIF(byte[] data) {
      return data != null && data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F'
         && data[3] == '8' && (data[4] == '7' || data[4] == '9') && data[5] == 'a';
   }

   public boolean isAnimated() {
      return frameCount > 1;
   }

   public Image getFirstFrame() {
      return firstFrame;
   }

   public byte[] getData() {
      return data;
   }

}
