/*
 * Turns images, icons and image files into thumbnails that fit a box, drawn bilinearly onto a
 * transparent ARGB image. The icon and file overloads reduce to the Image overload, and every
 * failure along that path becomes null. imageToFile writes a BufferedImage through an ImageIO
 * writer chosen by MIME type, and returns false instead of throwing.
 */
package com.zalrelix.utility;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

/**
 * Thumbnails and image files.
 */
public final class ImageTools {

   private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "gif", "png", "bmp", "wbmp" };

   private ImageTools() {
   }

   public static boolean isImageFile(String extension) {
      if (extension == null) {
         return false;
      }
      for (int i = 0; i < IMAGE_EXTENSIONS.length; i++) {
         // The extension is compared without a leading dot and ignoring case, so "PNG" matches but
         // ".png" does not.
         if (IMAGE_EXTENSIONS[i].equalsIgnoreCase(extension)) {
            return true;
         }
      }
      return false;
   }

   /**
    * The image scaled to fit within width x height, keeping its shape. Null when the image has
    * no size (not loaded or not an image).
    */
   public static ImageIcon createThumbnail(Image image, int width, int height) {
      if (image == null) {
         return null;
      }
      // Wrapping the image in an ImageIcon waits for it to load, so its width and height are known
      // on the next lines.
      ImageIcon loaded = new ImageIcon(image);
      int w = loaded.getIconWidth();
      int h = loaded.getIconHeight();
      if (w <= 0 || h <= 0) {
         return null;
      }
      // Small images are enlarged as well: 400x300 into 100x100 gives scale 0.25 and a 100x75
      // thumbnail, and rounding with a floor of 1 pixel keeps very thin images from vanishing.
      double scale = Math.min((double)width / w,(double)height / h);
      int tw = Math.max(1,(int)Math.round(w * scale));
      int th = Math.max(1,(int)Math.round(h * scale));
      BufferedImage thumb = new BufferedImage(tw,th,BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = thumb.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(loaded.getImage(),0,0,tw,th,null);
      g.dispose();
      return new ImageIcon(thumb);
   }

   public static ImageIcon createThumbnail(ImageIcon icon, int width, int height) {
      return icon == null ? null : createThumbnail(icon.getImage(),width,height);
   }

   public static ImageIcon createThumbnail(File file, int width, int height) {
      try {
         BufferedImage image = ImageIO.read(file);
         return image == null ? null : createThumbnail(image,width,height);
      } catch (Exception exc) {
         return null;
      }
   }

   /**
    * Writes the image in the given MIME type. A quality above 0 is used where the format takes
    * one (JPEG). The writer name, when given, picks among writers of that type. False on failure.
    */
   public static boolean imageToFile(BufferedImage image, String mimeType, String writerName, float quality, File file) {
      Iterator writers = ImageIO.getImageWritersByMIMEType(mimeType);
      ImageWriter writer = null;
      while (writers.hasNext()) {
         ImageWriter w = (ImageWriter)writers.next();
         // The first writer is kept unless a later one's class name equals writerName, so a name
         // that matches no writer still writes with the first writer found.
         if (writer == null || (writerName != null && w.getClass().getName().equals(writerName))) {
            writer = w;
         }
      }
      if (writer == null) {
         return false;
      }
      try {
         file.getAbsoluteFile().getParentFile().mkdirs();
         // The old file is removed first because the file-backed ImageOutputStream writes in place
         // without truncating, which would leave stale bytes after a shorter image.
         file.delete();
         ImageOutputStream out = ImageIO.createImageOutputStream(file);
         try {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // Compression quality must lie between 0 and 1; a larger value makes
            // setCompressionQuality throw, and the method then returns false.
            if (quality > 0.0f && param.canWriteCompressed()) {
               param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
               param.setCompressionQuality(quality);
            }
            writer.write(null,new IIOImage(image,null,null),param);
         } finally {
            // Runs on failure too, so the stream is closed and the writer released before false is
            // returned.
            out.close();
            writer.dispose();
         }
         return true;
      } catch (Exception exc) {
         return false;
      }
   }

}
