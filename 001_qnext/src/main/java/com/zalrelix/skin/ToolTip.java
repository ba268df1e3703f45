/*
 * Shows a tool tip with an optional icon to the left of the text. getPreferredSize makes room for
 * the icon. paintComponent draws the background, icon and text itself when an icon is set, and
 * leaves painting to the normal tool tip otherwise.
 */
package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * A tool tip that may show an icon before its text.
 */
public class ToolTip extends JToolTip {

   private static final long serialVersionUID = 1L;

   private Icon icon = null;

   public ToolTip(JComponent component) {
      setComponent(component);
   }

   public void setIcon(Icon icon) {
      this.icon = icon;
      // The size depends on the icon, so layout is redone before the repaint.
      revalidate();
      repaint();
   }

   public Icon getIcon() {
      return icon;
   }

   @Override
   public Dimension getPreferredSize() {
      Dimension d = super.getPreferredSize();
      if (icon != null) {
         // The icon adds its width plus a 4-pixel gap, and the height is at least the icon plus 4:
         // with a 16x16 icon, 60x18 becomes 80x20.
         d.width += icon.getIconWidth() + 4;
         d.height = Math.max(d.height,icon.getIconHeight() + 4);
      }
      return d;
   }

   @Override
   public void paintComponent(Graphics g) {
      if (icon == null) {
         super.paintComponent(g);
         return;
      }
      Insets in = getInsets();
      g.setColor(getBackground());
      g.fillRect(0,0,getWidth(),getHeight());
      // The icon sits 2 pixels inside the left inset, centred vertically; the text starts 4 pixels
      // past its right edge.
      icon.paintIcon(this,g,in.left + 2,(getHeight() - icon.getIconHeight()) / 2);
      Skin.prepareGraphics(g);
      g.setColor(getForeground());
      g.setFont(getFont());
      String text = getTipText();
      if (text != null) {
         java.awt.FontMetrics fm = g.getFontMetrics();
         // Adding the ascent and taking off the descent, then halving, places the baseline so the
         // text is centred vertically.
         g.drawString(text,in.left + icon.getIconWidth() + 6,(getHeight() + fm.getAscent() - fm.getDescent()) / 2);
      }
   }

}
