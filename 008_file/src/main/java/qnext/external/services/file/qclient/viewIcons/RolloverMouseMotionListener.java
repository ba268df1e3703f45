/*
 * Turns mouse motion into panel calls: a move updates the rollover item from the pointer, and a
 * drag with the left button down passes the point and modifier flags to setDragPt.
 */
package qnext.external.services.file.qclient.viewIcons;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

final class RolloverMouseMotionListener implements MouseMotionListener {

   private final ViewIconsPanel panel;

   public RolloverMouseMotionListener(ViewIconsPanel panel) {
      this.panel = panel;
   }

   public final void mouseMoved(MouseEvent e) {
      panel.setRolloverItem(e.getPoint());
   }

   public final void mouseDragged(MouseEvent e) {
      if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
         Point pt = e.getPoint();
         // Both flags compare the whole modifier set for equality, so holding any other key or
         // button as well makes them false.
         boolean ctrlPressed = e.getModifiersEx() == 1152;
         boolean shiftPressed = e.getModifiersEx() == 1088;
         panel.setDragPt(pt, ctrlPressed, shiftPressed);
      }
   }
}
