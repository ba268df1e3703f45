/*
 * Paints a skin FrameBorder as a Swing border: the insets come from it, and painting fills four
 * solid strips of its colour.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A Swing border drawn from a skin's FrameBorder: a frame of its colour and widths.
 */
public class SkinBorder extends AbstractBorder {

   private static final long serialVersionUID = 1L;

   private final FrameBorder border;

   public SkinBorder(FrameBorder border) {
      this.border = border;
   }

   public FrameBorder getFrameBorder() {
      return border;
   }

   @Override
   public Insets getBorderInsets(Component c) {
      // A null FrameBorder reserves no space.
      return border == null ? new Insets(0,0,0,0) : border.getInsets();
   }

   @Override
   public Insets getBorderInsets(Component c, Insets insets) {
      Insets i = getBorderInsets(c);
      insets.set(i.top,i.left,i.bottom,i.right);
      return insets;
   }

   @Override
   public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      // Without a colour the insets still reserve space, but nothing is drawn there.
      if (border == null || border.getColor() == null) {
         return;
      }
      Insets i = border.getInsets();
      g.setColor(border.getColor());
      // Edge strips overlap at the corners; with top 2 and left 3 on a 100x50 area, the top strip
      // is 100x2 and the left strip 3x50.
      g.fillRect(x,y,width,i.top);
      g.fillRect(x,y + height - i.bottom,width,i.bottom);
      g.fillRect(x,y,i.left,height);
      g.fillRect(x + width - i.right,y,i.right,height);
   }

}
