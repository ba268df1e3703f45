package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A top-level window whose content is a skin window. Closing it hides it, as far as its
 * listeners let it.
 *
 * Window states: 0 normal, 1 minimized, 2 maximized, 3 restored (normal again).
 */
public class SkinApplication extends JFrame implements SkinFrame {

   private static final long serialVersionUID = 1L;

   private final SkinFrameSupport listeners = new SkinFrameSupport();
   private Skin skin = null;
   private SkinWindow content = null;
   private ApplicationCallback callback = null;

   public SkinApplication() {
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
   }

   /**
    * Builds the content from the skin's window of that id and sizes the frame to it.
    *
    * @param center place the window in the middle of the screen
    * @param register register the window with the application's native window services
    */
   public void initializeSkin(Skin skin, ApplicationCallback callback, String id, boolean center, boolean register) throws SkinException {
      this.skin = skin;
      this.callback = callback;
      content = new SkinWindow(this,skin,id,callback);
      setContentPane(content);
      if (content.getTitle().length() > 0) {
         setTitle(content.getTitle());
      }
      setResizable(content.isSizeable());
      Dimension size = content.getDefaultFrameSize();
      content.setPreferredSize(size);
      pack();
      if (content.getMinFrameSize() != null) {
         setMinimumSize(content.getMinFrameSize());
      }
      if (center) {
         setLocationRelativeTo(null);
      }
      if (register && skin.getBridge() != null) {
         skin.getBridge().registerWindow(this,content);
      }
   }

   public Skin getSkin() {
      return skin;
   }

   public SkinWindow getSkinContentPane() {
      return content;
   }

   public ApplicationCallback getCallback() {
      return callback;
   }

   public JFrame getFrame() {
      return this;
   }

   public void addSkinFrameListener(SkinFrameListener listener) {
      listeners.add(listener);
   }

   public void removeSkinFrameListener(SkinFrameListener listener) {
      listeners.remove(listener);
   }

   /**
    * Hiding asks the listeners first; any of them may keep the window open.
    */
   @Override
   public void setVisible(boolean visible) {
      if (visible == isVisible()) {
         if (visible) {
            super.setVisible(true);
         }
         return;
      }
      if (visible) {
         super.setVisible(true);
         listeners.shown();
      } else {
         if (!listeners.hide()) {
            return;
         }
         super.setVisible(false);
         listeners.hidden();
      }
   }

   @Override
   protected void processWindowEvent(WindowEvent e) {
      super.processWindowEvent(e);
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
         setVisible(false);
      }
   }

   public void setWindowState(int state) {
      switch (state) {
         case 1:
            setExtendedState(getExtendedState() | Frame.ICONIFIED);
            break;
         case 2:
            setExtendedState(Frame.MAXIMIZED_BOTH);
            break;
         default:
            setExtendedState(Frame.NORMAL);
            break;
      }
   }

   public int getWindowState() {
      int s = getExtendedState();
      if ((s & Frame.ICONIFIED) != 0) {
         return 1;
      }
      if ((s & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
         return 2;
      }
      return 0;
   }

   @Override
   public void dispose() {
      if (content != null) {
         if (skin != null && skin.getBridge() != null) {
            skin.getBridge().unregisterWindow(this,content);
         }
         content.release();
      }
      super.dispose();
   }

}
