/*
 * Adds label settings to a frame. After the inherited template look, border and focus are applied,
 * a JLabel gets the stored horizontal alignment, which starts as LEADING. The wrap flag is only
 * stored and read back here.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The frame of a label: its horizontal justification and whether long text wraps.
 */
public class FrameLabel extends FrameComponent {

   private int justification = SwingConstants.LEADING;
   private boolean wrap = false;

   public void setJustification(int justification) {
      this.justification = justification;
   }

   public void setWrap(boolean wrap) {
      this.wrap = wrap;
   }

   public boolean isWrap() {
      return wrap;
   }

   @Override
   public void realizeComponent(Skin skin, JComponent component, ComponentTemplate template) {
      super.realizeComponent(skin,component,template);
      // Other component types keep their own alignment.
      if (component instanceof JLabel) {
         ((JLabel)component).setHorizontalAlignment(justification);
      }
   }

}
