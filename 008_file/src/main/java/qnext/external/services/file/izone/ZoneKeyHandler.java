/*
 * Maps key presses on the folder table to FolderTablePanel actions. Shift+Home and Shift+End
 * extend the selection to the first or last row, Delete removes checked items, and any other key
 * goes to selectByTypedKey.
 */
package qnext.external.services.file.izone;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class ZoneKeyHandler implements KeyListener {
   private FolderTablePanel zone;
   
   ZoneKeyHandler(FolderTablePanel zone) {     
      this.zone = zone;
   }

   public final void keyTyped(KeyEvent event) {
   }
   
   public final void keyReleased(KeyEvent event) {
   }
    
   public final void keyPressed(KeyEvent event) {
      // Shift must be the only modifier held, so Ctrl+Shift+Home falls through to selectByTypedKey.
      boolean isShift = event.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK;
      if(isShift && (event.getKeyCode() == KeyEvent.VK_HOME)) zone.selectToFirstRow();
      else if(isShift && (event.getKeyCode() == KeyEvent.VK_END)) zone.selectToLastRow();
      else {
         switch(event.getKeyCode()) {            
            // Delete is matched whatever modifiers are held, Shift included.
            case KeyEvent.VK_DELETE:
                zone.removeCheckedItems();
                break;
            default:
               zone.selectByTypedKey(event);
         }
      }
   }
}
