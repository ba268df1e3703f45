package com.zalrelix.skin;

/**
 * Told when a skin window is shown and hidden. windowHide is asked before the window hides;
 * returning false keeps it open.
 */
public interface SkinFrameListener {

   void windowShown();

   boolean windowHide();

   void windowHidden();

}
