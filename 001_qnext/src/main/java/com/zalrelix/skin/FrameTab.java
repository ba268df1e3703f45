package com.zalrelix.skin;

/**
 * The frame of a tab pane, with the border drawn around each tab's content.
 */
public class FrameTab extends FrameComponent {

   private String innerBorder = null;

   public void setInnerBorder(String border) {
      innerBorder = border;
   }

}
