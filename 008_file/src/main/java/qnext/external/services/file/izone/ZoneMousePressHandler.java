/*
 * A lighter variant of ZoneMouseHandler: a press runs only handleMousePressed, and either a press
 * or a release may open the popup.
 */
package qnext.external.services.file.izone;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ZoneMousePressHandler extends MouseAdapter {
  private FolderTablePanel zone;
   
  ZoneMousePressHandler(FolderTablePanel zone) {     
    this.zone = zone;
  }
   
  public final void mousePressed(MouseEvent e) {      
    zone.handleMousePressed(e);             
    if(e.isPopupTrigger()) zone.showPopup(e);        
  }

  public final void mouseReleased(MouseEvent e) {      
    if (e.isPopupTrigger()) zone.showPopup(e);
  }
}
