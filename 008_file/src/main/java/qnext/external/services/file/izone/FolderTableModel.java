/*
 * Presents the child list of one FolderVirtual as a one-column table whose every cell is a
 * ListItem laid out for the current row size. getValueAt checks each row's file on disk and picks
 * a small or large system icon. It then truncates the virtual name to the column width and places
 * the name, type, size and permission texts inside the item. FolderTablePanel supplies the
 * row-size mode and the byte unit strings.
 */
package qnext.external.services.file.izone;

import com.zalrelix.skin.InstanceTable;
import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.qclient.viewList.ListItem;
import qnext.services.api.BaseAPI;
import qnext.services.api.ConfigurationAPI;
import qnext.services.api.ResourceAPI;

final class FolderTableModel extends AbstractTableModel {
  /**
   * One ListItem is reused for every row, and each getValueAt call overwrites its fields, so the
   * returned object must be used before another row is requested.
   */
  private ListItem rowItem;  
  private final Vector children;

  private ImageIcon missingIcon;
  private ImageIcon uploadIcon;  
  private String folderLabel;

  private final BaseAPI api;
  private final FolderTablePanel zone;
  private InstanceTable table;

  public FolderTableModel(InstanceTable table, ConfigurationAPI api, FolderVirtual top, FolderTablePanel zone) {     
    this.rowItem = new ListItem();    

    this.table = table;
    this.api = api;
    this.children = top.getChildList(); 
    this.zone = zone;

    this.folderLabel = api.skin.getSkin().findStringTableEntry("IDS_FTP_FILE_FOLDER");
    this.uploadIcon = ResourceAPI.getImageIcon(this.getClass(), "upload.png");
    this.missingIcon = ResourceAPI.getImageIcon(this.getClass(), "missing.png");
  }
   
  public final int getColumnCount() { 
    return 1;
  }
   
  public final Class getColumnClass(int colIndex) {
    return JLabel.class; 
  }
   
  public final int getRowCount() { 
    return this.children.size();
  }
   
  public final boolean isCellEditable(int r, int c) {
    return false;
  }
   
  public final String getColumnName(int colIndex) {     
    return "dummy";
  }
   
  /**
   * Nothing is stored; the call only notifies listeners that the cell changed.
   */
  public final void setValueAt(Object value, int rowIndex, int colIndex) {    
   fireTableCellUpdated(rowIndex, colIndex);		
  }

  // Returns the file length, or -1 when the file is missing or unreadable
  private static long fileSize(String fullPath) {
    try {
      File f = new File(fullPath);
      // Checking exists() first keeps a missing file apart from an empty one, since File.length()
      // returns 0 for both.
      if(!f.exists()) return -1;
      return f.length();      
    }    
    catch(Exception e) { 
      System.err.println("Error file izone: ");
    }
    return -1;
  }

  public final Object getValueAt(int rowIndex, int colIndex) {    
   if((rowIndex < 0) || (rowIndex >= this.children.size())) return "";

   this.rowItem.setText(" ");
   TableColumn tableColumn = this.table.getColumnModel().getColumn(0);
   int tableWidth = tableColumn.getWidth();
   int rowHeight = table.getRowHeight();   
   
   FolderVirtual folder = (FolderVirtual)this.children.get(rowIndex);
   String virtualName = folder.getVirtualName();   
   ImageIcon maskIcon = null;
   if(folder.isCanUpload()) maskIcon = uploadIcon;
   
   // Small rows have a single text line at y 15 and both icons at x 4, and their type and size
   // texts are cleared.
   if(FolderTablePanel.isSmallRows()) {
     long size;
     ImageIcon smallMainIcon;
     String systemPath = FileSupport.normalize(folder.getPathSystem());
     
     // A negative size means the path is absent, so the missing mask replaces the upload mask.
     if((size = FolderTableModel.fileSize(systemPath)) < 0) maskIcon = this.missingIcon;     
     this.rowItem.setTypeText(null);
     this.rowItem.setSizeText(null);
     this.rowItem.setLinkText(null);
     
     if(folder.isFolder()) {
       // A folder that is gone gets the icon looked up for an empty path instead of its own, and
       // no permission text.
       if(size < 0) smallMainIcon = api.getIconAPI().getFileIcon("", false, true);
       else {
         smallMainIcon = api.getIconAPI().getFileIcon(systemPath, false, true);
         if(folder.isCanUpload()) {
           // The permission text is placed by offsetting from the column width, 182 pixels for the
           // longer upload wording and 155 for the download-only one; in a 400-pixel column it
           // starts at x 218 or 245.
           this.rowItem.setLinkTextLocation(tableWidth - 182, 15);
           this.rowItem.setLinkText("Allows user uploads & downloads");
         }
         else {
           this.rowItem.setLinkTextLocation(tableWidth - 155, 15);
           this.rowItem.setLinkText("Allows user downloads only");
         }
       }
     }
     else smallMainIcon = api.getIconAPI().getFileIcon(systemPath, false, false);
       
     // Room for the name is the column width minus the 3-pixel margin, the icon and a 10-pixel
     // gap; a 300-pixel column with a 16-pixel icon leaves 271 pixels for getDotsString.
     int textWidth = tableWidth - 3 - smallMainIcon.getIconWidth() - 10;
     String pathVisible = FileSupport.getDotsString(this.table, this.table, virtualName, textWidth);
     this.rowItem.setText(pathVisible);
     this.rowItem.setMainIcon(smallMainIcon, 4, 3);
     this.rowItem.setMaskIcon(maskIcon, 4, 9);
     this.rowItem.setTextLocation(3 + smallMainIcon.getIconWidth() + 8, 15);
   }
   else {     
     long size;
     ImageIcon largeMainIcon;
     this.rowItem.setLinkText(null);
     String fName = "";  
     String type = FileSupport.getFileExtension(folder.getPathSystem());
     String systemPath = FileSupport.normalize(folder.getPathSystem());
     
     // Size text is prepared only for files that exist, and bytesToDisplay is given the unit
     // strings held by the panel's ind field.
     if((size = FolderTableModel.fileSize(systemPath)) < 0) maskIcon = this.missingIcon;
     else fName = Toolbox.bytesToDisplay(size, this.zone.ind.sB, this.zone.ind.sKB, this.zone.ind.sMB);
       
     if(folder.isFolder()) {
       if(size < 0) largeMainIcon = api.getIconAPI().getFileIcon("", true, true);
       else {
         largeMainIcon = api.getIconAPI().getFileIcon(systemPath, true, true);
         if(folder.isCanUpload()) {
           this.rowItem.setLinkTextLocation(tableWidth - 182, 30);
           this.rowItem.setLinkText("Allows user uploads & downloads");
         }
         else {
           this.rowItem.setLinkTextLocation(tableWidth - 155, 30);
           this.rowItem.setLinkText("Allows user downloads only");
         }
       }
     }
     else largeMainIcon = api.getIconAPI().getFileIcon(systemPath, true, false);
     
     if(folder.isFolder()) type = this.folderLabel;
     int textWidth = tableWidth - 10 - largeMainIcon.getIconWidth() - 10;
     String pathVisible = FileSupport.getDotsString(this.table, this.table, virtualName, textWidth);
     this.rowItem.setText(pathVisible);
     this.rowItem.setTextLocation(10 + largeMainIcon.getIconWidth() + 10, 15);
     this.rowItem.setTypeText(type);
     this.rowItem.setTypeTextLocation(10 + largeMainIcon.getIconWidth() + 10, 30);
     
     // The size line at y 45 appears only for existing files with content; a zero-length file
     // shows none.
     if(folder.isFile() && (size > 0)) {
       this.rowItem.setSizeText(fName);
       this.rowItem.setSizeTextLocation(10 + largeMainIcon.getIconWidth() + 10, 45);
     }
     else this.rowItem.setSizeText(null);
     
     int maskY = (rowHeight - largeMainIcon.getIconWidth()) / 2;
     this.rowItem.setMainIcon(largeMainIcon, 10, maskY);     
     this.rowItem.setMaskIcon(maskIcon, 10, largeMainIcon.getIconHeight());
   }
   // The JLabel icon is cleared on every call, and the hover flag that RowHoverHandler stores on
   // the folder is copied onto the item.
   this.rowItem.setIcon(null);   
   this.rowItem.setLabelFocused(folder.getLabelFocused());
   return this.rowItem;
  }
}
