package com.zalrelix.skin;

/**
 * The template of a tab pane: besides the common attributes, where its tabs are placed.
 */
public class ComponentTab extends ComponentTemplate {

   public ComponentTab(String name) {
      super(name,"tab");
   }

   /**
    * A JTabbedPane placement; "bottom", "left" and "right" are read, top otherwise.
    */
   public int getTabPlacement() {
      String p = getAttribute("placement");
      if ("bottom".equalsIgnoreCase(p)) {
         return javax.swing.SwingConstants.BOTTOM;
      }
      if ("left".equalsIgnoreCase(p)) {
         return javax.swing.SwingConstants.LEFT;
      }
      if ("right".equalsIgnoreCase(p)) {
         return javax.swing.SwingConstants.RIGHT;
      }
      return javax.swing.SwingConstants.TOP;
   }

}
