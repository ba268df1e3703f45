package com.zalrelix.skin;

import javax.swing.JFrame;

/**
 * A window whose content a skin describes: an application frame, a dialog, or the content pane
 * that stands for them.
 */
public interface SkinFrame {

   Skin getSkin();

   SkinWindow getSkinContentPane();

   /**
    * The frame that owns the window: the frame itself, or a dialog's owner.
    */
   JFrame getFrame();

   void addSkinFrameListener(SkinFrameListener listener);

   void removeSkinFrameListener(SkinFrameListener listener);

}
