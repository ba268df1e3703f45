package com.zalrelix.skin;

import javax.swing.JScrollPane;

/**
 * The frame of a tree, with the scroll pane that holds it when the skin puts it in one.
 */
public class FrameTree extends FrameComponent {

   private JScrollPane scrollPane = null;

   public JScrollPane getScrollPane() {
      return scrollPane;
   }

   public void setScrollPane(JScrollPane scrollPane) {
      this.scrollPane = scrollPane;
   }

}
