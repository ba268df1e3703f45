/*
 * Tracks the mouse over the folder table to set a per-row tooltip and to flag when the pointer is
 * over the permission text at the row's right edge. The flag is kept on the FolderVirtual itself,
 * where FolderTableModel reads it when building the row. hoveredRow remembers the previous row so
 * that its flag can be cleared when the pointer leaves it.
 */
package qnext.external.services.file.izone;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.com.IND;

final class RowHoverHandler implements MouseMotionListener {
   private final FolderTablePanel zone;
   private final IND indexer;
   private int hoveredRow;

   public RowHoverHandler(FolderTablePanel zone, IND indexer) {
      this.zone = zone;
      this.indexer = indexer;      
      hoveredRow = -1;
   }
   
   public final void mouseMoved(MouseEvent event) {
      Point hover = event.getPoint();
      int hoveringRow = zone.table.rowAtPoint(hover);
      if(hoveringRow >= 0) {         
         Vector folderAt = zone.folder.getChildList();
         FolderVirtual folder = (FolderVirtual)folderAt.get(hoveringRow);
         String tooltip = FileSupport.formatToolTipText(folder, this.indexer, true);
         zone.table.setToolTipText(tooltip);
         
         // the permission label sits at the right edge of the row
         int tableWidth = zone.table.getWidth() ;         
         // The hot zone is 150 pixels from the right, or 186 for upload rows; in a 400-pixel table
         // an upload row is flagged for x above 214.
         int labelLocation = 150;
         if(folder.isCanUpload()) labelLocation = 186;
         if((tableWidth - event.getPoint().x) < labelLocation) {
            folder.setLabelFocused(true);
         }
         else {
            folder.setLabelFocused(false);
         }
      }         
      if(hoveredRow >= 0) {
         // Moving to another row, or off the rows entirely (row -1), clears the old row's flag.
         if((hoveringRow < 0) || (hoveringRow != hoveredRow)) {
            Vector folderAt = zone.folder.getChildList();
            FolderVirtual folder = (FolderVirtual)folderAt.get(hoveredRow);
            folder.setLabelFocused(false);
         }
      }      
      hoveredRow = hoveringRow;
   }
   
   public final void mouseDragged(MouseEvent event) {
   }
}
