/*
 * Shows pop-up contents in a non-focusable JWindow of their own and reports showing and hiding to
 * the factory that made the pop-up. Where the screen device supports translucent windows, show
 * starts the window at zero opacity and fades it in, and hide fades it out before disposing of it.
 * Elsewhere the window simply appears, or is disposed of at once. One Swing timer at a time drives
 * the fade, in STEPS opacity changes.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JWindow;
import javax.swing.Popup;
import javax.swing.Timer;

/**
 * A pop-up in a window of its own that fades in and out where the platform lets windows be
 * translucent, and simply shows and hides elsewhere.
 */
public class TranslucentPopup extends Popup {

   /**
    * The number of opacity changes in each fade.
    */
   private static final int STEPS = 8;

   private final TranslucentPopupFactory factory;
   private final JWindow window;
   private boolean slowFade = false;
   private Timer fader = null;

   TranslucentPopup(TranslucentPopupFactory factory, Component owner, Component contents, int x, int y) {
      this.factory = factory;
      // The owner may be a window itself or any component inside one; with no owner, the JWindow
      // has no owner window.
      Window ownerWindow = owner == null ? null : (owner instanceof Window ? (Window)owner : javax.swing.SwingUtilities.getWindowAncestor(owner));
      window = new JWindow(ownerWindow);
      window.getContentPane().add(contents);
      window.pack();
      window.setLocation(x,y);
      // Not focusable, so showing the pop-up leaves keyboard focus where it was.
      window.setFocusableWindowState(false);
   }

   public JWindow getPopupWindow() {
      return window;
   }

   /**
    * A slow fade takes about a second instead of a quarter.
    */
   public void setSlowFade(boolean slowFade) {
      this.slowFade = slowFade;
   }

   private boolean translucent() {
      return window.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT);
   }

   @Override
   public void show() {
      // The factory marks this pop-up active and tells its listeners before it appears.
      factory.activate(this);
      if (!translucent()) {
         window.setVisible(true);
         return;
      }
      // Opacity is zeroed before the window becomes visible, so it does not show at full strength
      // before the fade starts.
      window.setOpacity(0f);
      window.setVisible(true);
      fade(true);
   }

   @Override
   public void hide() {
      factory.deactivate(this);
      // A window that is already hidden is disposed of at once, without a fade.
      if (!window.isVisible()) {
         window.dispose();
         return;
      }
      if (!translucent()) {
         window.dispose();
         return;
      }
      fade(false);
   }

   private void fade(final boolean in) {
      // A running fade is stopped so a fade-in and a fade-out never change the opacity together.
      if (fader != null) {
         fader.stop();
      }
      // Integer division gives a 31 ms tick normally (about 250 ms in all) and 125 ms for a slow
      // fade (about one second).
      int delay = (slowFade ? 1000 : 250) / STEPS;
      fader = new Timer(delay,new ActionListener() {
         private int step = 0;

         public void actionPerformed(ActionEvent e) {
            step++;
            // After tick 3 of 8 the fraction is 0.375, so opacity is 0.375 fading in and 0.625
            // fading out.
            float f = Math.min(1f,(float)step / STEPS);
            window.setOpacity(in ? f : 1f - f);
            if (step >= STEPS) {
               ((Timer)e.getSource()).stop();
               // Only a fade-out disposes of the window at its end; a fade-in leaves it fully
               // opaque.
               if (!in) {
                  window.dispose();
               }
            }
         }
      });
      fader.start();
   }

}
