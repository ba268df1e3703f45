package com.zalrelix.splash;

import com.zalrelix.skin.SkinRegion;

/**
 * One frame of the splash: the image it shows, how long it stays (ms, 0 for good), the index
 * of the frame that follows and the window shape while it shows.
 */
public class SplashFrame {

   private final String name;
   private final String imageId;
   private final int delay;
   private final int nextIndex;
   private final SkinRegion region;

   public SplashFrame(String name, String imageId, int delay, int nextIndex, SkinRegion region) {
      this.name = name;
      this.imageId = imageId;
      this.delay = delay;
      this.nextIndex = nextIndex;
      this.region = region;
   }

   public String getName() {
      return name;
   }

   public String getImageId() {
      return imageId;
   }

   public int getDelay() {
      return delay;
   }

   public int getNextIndex() {
      return nextIndex;
   }

   public SkinRegion getRegion() {
      return region;
   }

}
