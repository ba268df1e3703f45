/*
 * Stores which background image a theme shows and how it is laid out. The mode starts at CENTER
 * and is stored as given.
 */
package com.zalrelix.skin;

/**
 * The background image a theme shows and how: 0 centred, 1 tiled, 2 stretched.
 */
public class BackgroundImageSettings {

   public static final int CENTER = 0;
   public static final int TILE = 1;
   public static final int STRETCH = 2;

   /**
    * Null means no background image is set.
    */
   private String backgroundImage = null;
   private int backgroundMode = CENTER;

   public void setBackgroundImage(String image) {
      backgroundImage = image;
   }

   public String getBackgroundImage() {
      return backgroundImage;
   }

   public void setBackgroundMode(int mode) {
      backgroundMode = mode;
   }

   public int getBackgroundMode() {
      return backgroundMode;
   }

}
