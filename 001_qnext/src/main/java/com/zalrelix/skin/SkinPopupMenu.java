package com.zalrelix.skin;

import javax.swing.JPopupMenu;

/**
 * A pop-up menu in the skin's look. Items are added with the skin's SkinMenu.
 */
public class SkinPopupMenu extends JPopupMenu {

   private static final long serialVersionUID = 1L;

   public SkinPopupMenu() {
      Skin skin = Skin.getCurrent();
      if (skin != null) {
         skin.skinMenu.initializePopup(this);
      }
   }

}
