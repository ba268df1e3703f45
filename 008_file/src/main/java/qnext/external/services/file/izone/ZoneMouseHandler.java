/*
 * Mouse listener for the folder table: entering or leaving refreshes the table UI, and a press
 * runs press handling, then click handling, then the popup check.
 */
package qnext.external.services.file.izone;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ZoneMouseHandler extends MouseAdapter {
  private FolderTablePanel zone;
   
  ZoneMouseHandler(FolderTablePanel zone) {     
    this.zone = zone;
  }

  public final void mouseEntered(MouseEvent e) {
    zone.table.updateUI();
  }
   
  public final void mouseExited(MouseEvent e) {     
    zone.table.updateUI();
  }
   
  public final void mousePressed(MouseEvent e) {      
    zone.handleMousePressed(e);
    zone.handleMouseClicked(e);      
    if(e.isPopupTrigger()) zone.showPopup(e);        
  }

  public final void mouseReleased(MouseEvent e) {      
    // The check is repeated on release, since which event is the popup trigger depends on the
    // platform.
    if(e.isPopupTrigger()) zone.showPopup(e);
  }
}
