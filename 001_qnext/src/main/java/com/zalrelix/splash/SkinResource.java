package com.zalrelix.splash;

import java.awt.Color;
import java.awt.Image;

/**
 * A part of the splash skin, by id: an image, or a place where a message is written (its
 * position, colour and alignment).
 */
public class SkinResource {

   public static final int LEFT = 0;
   public static final int CENTER = 1;
   public static final int RIGHT = 2;

   private final String id;
   private final Image image;
   private final int x;
   private final int y;
   private final Color color;
   private final int align;

   /**
    * An image resource.
    */
   public SkinResource(String id, Image image) {
      this(id,image,0,0,null,LEFT);
   }

   /**
    * A message place.
    */
   public SkinResource(String id, int x, int y, Color color, int align) {
      this(id,null,x,y,color,align);
   }

   private SkinResource(String id, Image image, int x, int y, Color color, int align) {
      this.id = id;
      this.image = image;
      this.x = x;
      this.y = y;
      this.color = color;
      this.align = align;
   }

   public String getId() {
      return id;
   }

   public Image getImage() {
      return image;
   }

   public boolean isImage() {
      return image != null;
   }

   public int getX() {
      return x;
   }

   public int getY() {
      return y;
   }

   public Color getColor() {
      return color;
   }

   public int getAlign() {
      return align;
   }

}
