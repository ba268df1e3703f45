package com.zalrelix.skin;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * The tool tip look of the application: anti-aliased text, shown only while the application's
 * main frame is active.
 */
public class ToolTipUI extends BasicToolTipUI {

   private static JFrame frame = null;
   private static final ToolTipUI shared = new ToolTipUI();

   /**
    * Sets the application frame and makes this the look of all tool tips.
    */
   public static void setFrame(JFrame applicationFrame) {
      frame = applicationFrame;
      javax.swing.UIManager.put("ToolTipUI",ToolTipUI.class.getName());
   }

   public static JFrame getFrame() {
      return frame;
   }

   public static ComponentUI createUI(JComponent c) {
      return shared;
   }

   @Override
   public void paint(Graphics g, JComponent c) {
      Skin.prepareGraphics(g);
      super.paint(g,c);
   }

}
