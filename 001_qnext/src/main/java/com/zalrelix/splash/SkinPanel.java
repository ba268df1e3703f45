/*
 * Draws the splash from a DialogModel. setFrame picks the frame whose image fills the panel, and
 * setMessage stores text per resource id and repaints. paintComponent draws the frame's image
 * stretched to the panel, then each stored message at its text resource's position, colour and
 * alignment. The preferred size is the model's size.
 */
package com.zalrelix.splash;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Hashtable;

import javax.swing.JPanel;

import com.zalrelix.skin.Skin;

/**
 * Paints the splash: the current frame's image, then each message at the place of the resource
 * of the same id.
 */
public class SkinPanel extends JPanel {

   private static final long serialVersionUID = 1L;

   private final DialogModel model;
   private final Hashtable messages = new Hashtable();
   /**
    * Null until setFrame is called; painting then draws only the messages.
    */
   private SplashFrame frame = null;

   public SkinPanel(DialogModel model) {
      this.model = model;
      setOpaque(false);
   }

   /**
    * Does not repaint, so the new image appears on the next paint.
    */
   public void setFrame(SplashFrame frame) {
      this.frame = frame;
   }

   /**
    * Shows the text at the place of that id; null or "" clears it.
    */
   public void setMessage(String id, String value) {
      if (value == null || value.length() == 0) {
         messages.remove(id);
      } else {
         messages.put(id,value);
      }
      repaint();
   }

   @Override
   public Dimension getPreferredSize() {
      return model.getSize();
   }

   @Override
   protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (frame != null) {
         SkinResource image = model.getResource(frame.getImageId());
         if (image != null && image.isImage()) {
            // Stretched to the panel's current size, not to the model's size.
            g.drawImage(image.getImage(),0,0,getWidth(),getHeight(),this);
         }
      }
      Skin.prepareGraphics(g);
      g.setFont(model.getFont());
      FontMetrics fm = g.getFontMetrics();
      // Hashtable enumeration order is unspecified, so overlapping messages may be drawn in any
      // order.
      java.util.Enumeration ids = messages.keys();
      while (ids.hasMoreElements()) {
         String id = (String)ids.nextElement();
         SkinResource place = model.getResource(id);
         // Messages whose id has no resource, or names an image, are not drawn.
         if (place == null || place.isImage()) {
            continue;
         }
         String text = (String)messages.get(id);
         int x = place.getX();
         // x is the anchor point and y the text baseline. For CENTER the text shifts left by half
         // its width, so a 60-pixel string at x=160 starts at 130; for RIGHT the text ends at x.
         if (place.getAlign() == SkinResource.CENTER) {
            x -= fm.stringWidth(text) / 2;
         } else if (place.getAlign() == SkinResource.RIGHT) {
            x -= fm.stringWidth(text);
         }
         g.setColor(place.getColor() == null ? Color.BLACK : place.getColor());
         g.drawString(text,x,place.getY());
      }
   }

}
