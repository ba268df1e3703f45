/*
 * Paints a slider's track as a three-pixel line centred across the track area. The thumb is a
 * filled rounded rectangle with a darker outline, and both colours are fixed at construction.
 */
package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * The look of a skin's sliders: a flat track and a plain thumb in the skin's colours.
 */
public class SkinSliderUI extends BasicSliderUI {

   private final Color trackColor;
   private final Color thumbColor;

   public SkinSliderUI(JSlider slider, Color trackColor, Color thumbColor) {
      super(slider);
      this.trackColor = trackColor;
      this.thumbColor = thumbColor;
   }

   @Override
   public void paintTrack(Graphics g) {
      Rectangle t = trackRect;
      g.setColor(trackColor);
      if (slider.getOrientation() == JSlider.HORIZONTAL) {
         // Starting at the centre minus one with a height of 3 centres the line: a track height of
         // 10 gives rows 4 to 6 below t.y.
         g.fillRect(t.x,t.y + t.height / 2 - 1,t.width,3);
      } else {
         g.fillRect(t.x + t.width / 2 - 1,t.y,3,t.height);
      }
   }

   @Override
   public void paintThumb(Graphics g) {
      Rectangle r = thumbRect;
      Skin.prepareGraphics(g);
      g.setColor(thumbColor);
      // The width and height are one less so the outline drawn next stays inside thumbRect.
      g.fillRoundRect(r.x,r.y,r.width - 1,r.height - 1,4,4);
      g.setColor(thumbColor.darker());
      g.drawRoundRect(r.x,r.y,r.width - 1,r.height - 1,4,4);
   }

   public Rectangle getThumbBounds() {
      // Returns a copy, so changing the result does not move the thumb.
      return new Rectangle(thumbRect);
   }

}
