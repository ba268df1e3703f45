package com.zalrelix.skin;

/**
 * A SkinFrameListener that lets every hide happen and does nothing else.
 */
public class SkinFrameAdapter implements SkinFrameListener {

   public void windowShown() {
   }

   public boolean windowHide() {
      return true;
   }

   public void windowHidden() {
   }

}
