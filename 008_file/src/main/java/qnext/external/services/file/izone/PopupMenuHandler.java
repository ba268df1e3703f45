/*
 * Builds and shows a context menu for the folder table when constructed, then serves as the
 * listener for its items. Item ids connect the two halves: 1 removes the selection, 2 and 3 switch
 * the row size, and 4 toggles uploads for the selected folders. The remove item appears only when
 * rows are selected, and the upload item only when a folder is among them.
 */
package qnext.external.services.file.izone;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import qnext.services.api.ConfigurationAPI;

final class PopupMenuHandler implements ActionListener {
  private final ConfigurationAPI config;
  private final FolderTablePanel folderTable; 
  private boolean allowUpload;

  public PopupMenuHandler(ConfigurationAPI config, FolderTablePanel folderTable, MouseEvent e) {    
    this.allowUpload = false;
    this.config = config;
    this.folderTable = folderTable;
    
    String tempLabel = "PLFTPCLNT_WIZARD"; 
    // Menu definitions are loaded from the resource file only when the PLFTPCLNT_WIZARD frame is
    // not yet known to the skin; if that load returns null, no menu is built or shown.
    boolean isInstance = config.skin.getUtility().frameExists(tempLabel);    
    if(!isInstance) {      
      String filename = "qnext/external/services/file/resource/menus.xml"; 
      if(config.skin.loadSkinExtension(this, filename, "qnext/external/services/file/resource") == null) return;      
    }

    SkinPopupMenu popup = new SkinPopupMenu();
    config.skin.getSkin().skinMenu.initializePopup(popup);

    if(folderTable.hasSelection()) {
      InstanceMenuItem item = this.createMenuItem(popup, "qnservice.MenuItem.ftp.removeFromZone", 1);
      if(folderTable.hasFolderSelected()) {
        // Captured here so that actionPerformed can pass its inverse to setUploadEnabledForSelected
        // for item 4.
        this.allowUpload = folderTable.allowsUploadForSelection();
        item = this.createMenuItem(popup, "qnservice.MenuItem.ftp.allowUpload", 4);        
        item.setState(this.allowUpload);
      }      
      config.skin.getSkin().skinMenu.addSeparator(popup);
    }
    InstanceMenuItem item = this.createMenuItem(popup, "qnservice.MenuItem.ftp.viewSmallIcons", 2);
    // The two view items carry check states that mirror the current row size, so exactly one of
    // them is marked.
    item.setState(FolderTablePanel.isSmallRows());
    item = this.createMenuItem(popup, "qnservice.MenuItem.ftp.viewLargeIcons", 3);
    item.setState(!FolderTablePanel.isSmallRows());

    popup.show(e.getComponent(), e.getX(), e.getY());
  }

  private InstanceMenuItem createMenuItem(JComponent popupMenu, String key, int id) {
    return config.skin.getSkin().skinMenu.constructMenuItem(key, "Menu Item", this, popupMenu, id);
  }
  
  public final void actionPerformed(ActionEvent event) {    
    InstanceMenuItem menu = (InstanceMenuItem)event.getSource();
    // The id passed to createMenuItem is read back from the clicked item to choose the action.
    int menuID = config.skin.getSkin().skinMenu.getMenuItemID(menu);
    
    switch(menuID) {
      case 1:
        this.folderTable.removeCheckedItems();
        break;
      case 2:
        this.folderTable.useSmallRows();
        break;
      case 3:
        this.folderTable.useLargeRows();
        break;
      case 4:
        this.folderTable.setUploadEnabledForSelected(!this.allowUpload);
        break;
      default:
        break;
    } 
  }
}
