/*
 * Focus listener for the inline name field. Gaining focus selects its whole text; losing focus
 * calls doRenameSelectItem and then stopNameEditing, in that order.
 */
package qnext.external.services.file.qclient.viewIcons;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class RenameFocusListener implements FocusListener {

   private ViewIconsPanel panel;

   RenameFocusListener(ViewIconsPanel viewIconsPanel) {
      panel = viewIconsPanel;
   }

   public final void focusGained(FocusEvent arg0) {
      panel.nameField.selectAll();
   }

   public final void focusLost(FocusEvent arg0) {
      panel.doRenameSelectItem();
      panel.stopNameEditing();
   }
}
