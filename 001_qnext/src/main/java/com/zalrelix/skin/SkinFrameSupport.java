package com.zalrelix.skin;

import java.util.ArrayList;

/**
 * The listeners of a skin window and the asking and telling of them.
 */
final class SkinFrameSupport {

   private final ArrayList listeners = new ArrayList();

   synchronized void add(SkinFrameListener listener) {
      if (!listeners.contains(listener)) {
         listeners.add(listener);
      }
   }

   synchronized void remove(SkinFrameListener listener) {
      listeners.remove(listener);
   }

   private synchronized SkinFrameListener[] all() {
      return (SkinFrameListener[])listeners.toArray(new SkinFrameListener[listeners.size()]);
   }

   /**
    * True when every listener lets the window hide.
    */
   boolean hide() {
      SkinFrameListener[] l = all();
      boolean ok = true;
      for (int i = 0; i < l.length; i++) {
         ok &= l[i].windowHide();
      }
      return ok;
   }

   void hidden() {
      SkinFrameListener[] l = all();
      for (int i = 0; i < l.length; i++) {
         l[i].windowHidden();
      }
   }

   void shown() {
      SkinFrameListener[] l = all();
      for (int i = 0; i < l.length; i++) {
         l[i].windowShown();
      }
   }

}
