/*
 * Constructing one registers it on the pop-up. When the menu is about to show, it marks the
 * invoker active and turns on its rollover, locking that rollover for an InstanceComboBox. When
 * the menu hides or is cancelled, it undoes this, repaints and unregisters, so each MenuHost
 * covers one opening of the menu.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Ties a pop-up menu to the component that opens it: while the menu is open the component shows
 * as active (client property "MenuHost.active"), and a combo box or button keeps its rollover.
 */
public class MenuHost implements PopupMenuListener {

   /**
    * Set to Boolean.TRUE while the menu is open and cleared to null by release.
    */
   public static final String ACTIVE = "MenuHost.active";

   private final JComponent invoker;
   private final JPopupMenu popup;

   public MenuHost(JComponent invoker, JPopupMenu popup) {
      this.invoker = invoker;
      this.popup = popup;
      popup.addPopupMenuListener(this);
   }

   public JComponent getInvoker() {
      return invoker;
   }

   public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      invoker.putClientProperty(ACTIVE,Boolean.TRUE);
      if (invoker instanceof InstanceComboBox) {
         ((InstanceComboBox)invoker).setRollover(true);
         ((InstanceComboBox)invoker).lockButtonRollover(true);
      } else if (invoker instanceof javax.swing.AbstractButton) {
         ((javax.swing.AbstractButton)invoker).getModel().setRollover(true);
      }
      invoker.repaint();
   }

   public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      release();
   }

   public void popupMenuCanceled(PopupMenuEvent e) {
      release();
   }

   private void release() {
      invoker.putClientProperty(ACTIVE,null);
      // The combo box lock is dropped before its rollover is cleared, the reverse of the order in
      // which they were set.
      if (invoker instanceof InstanceComboBox) {
         ((InstanceComboBox)invoker).lockButtonRollover(false);
         ((InstanceComboBox)invoker).setRollover(false);
      } else if (invoker instanceof javax.swing.AbstractButton) {
         ((javax.swing.AbstractButton)invoker).getModel().setRollover(false);
      }
      invoker.repaint();
      popup.removePopupMenuListener(this);
   }

}
