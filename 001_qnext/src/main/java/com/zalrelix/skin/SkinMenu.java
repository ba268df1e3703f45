package com.zalrelix.skin;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Builds menus in the skin's look: items and sub-menus with texts of the string table, each item
 * carrying the id its listener reads back with getMenuItemID.
 */
public class SkinMenu {

   private static final String ID_PROPERTY = "SkinMenu.id";

   private final Skin skin;

   SkinMenu(Skin skin) {
      this.skin = skin;
   }

   /**
    * The text of the key, or def when the string table has no entry for it.
    */
   private String text(String key, String def) {
      String text = skin.findStringTableEntry(key);
      return text.equals(key) && def != null ? def : text;
   }

   /**
    * A menu item for the key, added to the parent (a menu, pop-up or other container) when given.
    */
   public InstanceMenuItem constructMenuItem(String key, String def, ActionListener listener, JComponent parent, int id) {
      ComponentTemplate template = skin.findTemplate("Menu.Item");
      InstanceMenuItem item = new InstanceMenuItem(null,template,new FrameComponent(),null);
      item.setName(key);
      item.setText(text(key,def));
      item.putClientProperty(ID_PROPERTY,Integer.valueOf(id));
      if (listener != null) {
         item.addActionListener(listener);
      }
      if (parent != null) {
         parent.add(item);
      }
      return item;
   }

   /**
    * A sub-menu for the key; the caller adds it where it belongs.
    */
   public InstanceMenu constructMenu(String key, String def) {
      InstanceMenu menu = new InstanceMenu(null,skin.findTemplate("Menu.Item"),new FrameComponent(),null);
      menu.setName(key);
      menu.setText(text(key,def));
      initializePopup(menu.getPopupMenu());
      return menu;
   }

   /**
    * The id given to the item when it was made, or -1.
    */
   public int getMenuItemID(InstanceMenuItem item) {
      Object id = item.getClientProperty(ID_PROPERTY);
      return id instanceof Integer ? ((Integer)id).intValue() : -1;
   }

   public void addSeparator(JComponent parent) {
      if (parent instanceof JMenu) {
         ((JMenu)parent).addSeparator();
      } else if (parent instanceof JPopupMenu) {
         ((JPopupMenu)parent).addSeparator();
      } else {
         parent.add(new JSeparator());
      }
   }

   /**
    * Gives a pop-up the skin's menu colours and border.
    */
   public void initializePopup(JPopupMenu popup) {
      Color background = skin.resolveColor("Menu.Background",null);
      if (background != null) {
         popup.setBackground(background);
      }
      Color border = skin.resolveColor("Menu.Border",null);
      if (border != null) {
         popup.setBorder(BorderFactory.createLineBorder(border));
      }
   }

   /**
    * The number of items and sub-menus in the pop-up, separators not counted.
    */
   public int countMenuItems(JPopupMenu popup) {
      int count = 0;
      for (int i = 0; i < popup.getComponentCount(); i++) {
         if (popup.getComponent(i) instanceof javax.swing.JMenuItem) {
            count++;
         }
      }
      return count;
   }

}
