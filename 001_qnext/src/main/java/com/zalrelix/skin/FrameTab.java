package com.zalrelix.skin;

import javax.swing.JComponent;

/**
 * The frame of a tab pane, with the border drawn around each tab's content.
 */
public class FrameTab extends FrameComponent {

   private String innerBorder = null;

   public void setInnerBorder(String border) {
      innerBorder = border;
   }

   public String getInnerBorder() {
      return innerBorder;
   }

   /**
    * Gives a tab's content the inner border.
    */
   public void realizeContent(Skin skin, JComponent content) {
      if (innerBorder != null && skin != null) {
         content.setBorder(new SkinBorder(skin.findBorder(innerBorder)));
      }
   }

}
