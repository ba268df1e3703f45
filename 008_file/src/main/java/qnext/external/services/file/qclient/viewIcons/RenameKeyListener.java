/*
 * Reacts only to key presses in the name field. Escape calls stopNameEditing alone, while Enter or
 * Tab call doRenameSelectItem first. Typed and released events do nothing.
 */
package qnext.external.services.file.qclient.viewIcons;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class RenameKeyListener implements KeyListener {
   private ViewIconsPanel panel;

   RenameKeyListener(ViewIconsPanel viewIconsPanel) {
      panel = viewIconsPanel;
   }

   public final void keyTyped(KeyEvent e) {
   }

   public final void keyReleased(KeyEvent e) {
   }

   public final void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
         panel.stopNameEditing();

      if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB) {
         panel.doRenameSelectItem();
         panel.stopNameEditing();
      }
   }
}
