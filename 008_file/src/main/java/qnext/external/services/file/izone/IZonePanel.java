/*
 * Switches a host panel between two views: a DropPanel while the root folder has no children, and
 * a FolderTablePanel listing them once it has some. tableShown records which view is currently
 * added, so updateFolderTable swaps components only when that changes and otherwise just refreshes
 * the visible one. addFiles passes files to the table panel and then reconciles the view.
 */
package qnext.external.services.file.izone;

import com.zalrelix.skin.InstancePanel;

import java.awt.BorderLayout;
import java.util.Vector;

import qnext.external.services.file.com.FolderVirtual;
import qnext.services.api.ConfigurationAPI;

public class IZonePanel {
  private final InstancePanel panel;
  private ConfigurationAPI config;

  private FolderTablePanel folderTable; 
  private DropPanel dropPanel;        	
  private boolean tableShown;           
  /**
   * setRoot replaces this, and both child views are built against the root that is current when
   * they are created.
   */
  FolderVirtual root = new FolderVirtual(); 
  
  public IZonePanel(ConfigurationAPI config, InstancePanel panel) {
    tableShown = false;    

    this.config = config;
    this.panel = panel;

    this.panel.setOpaque(true); 
    this.panel.setLayout(new BorderLayout());
    
    dropPanel = new DropPanel(config, config.skin.getSkinFrame(1), this);
    folderTable = new FolderTablePanel(config, config.skin.getSkinFrame(1), root, this);
    this.panel.add(dropPanel);
    dropPanel.updateUI();
  }

  public FolderVirtual getRoot() {
    return root;
  }
 
  public void setRoot(FolderVirtual root) {
    this.root = root;
    
    // Both views are rebuilt so that the table panel holds the new root, and the view is reset to
    // the drop panel before updateFolderTable decides again.
    dropPanel = new DropPanel(config, config.skin.getSkinFrame(1), this);
    folderTable = new FolderTablePanel(config, config.skin.getSkinFrame(1), root, this);
    
    panel.removeAll();
    panel.add(dropPanel);
    tableShown = false;
    updateFolderTable();
  }

  public void addFiles(String[] incomingFiles) { 
    folderTable.addFiles(incomingFiles);   
    updateFolderTable();
  }

  public int getRowCount() {
    return folderTable.getRowCount();
  }

  public void selectRowsFrom(int from) {        
    folderTable.selectRowsFrom(from);    
  }

  // Shows the folder table when the zone has content, otherwise the drop panel
  public void updateFolderTable() {
    Vector folderAt = root.getChildList();
    if(folderAt.size() > 0) {
      if(!tableShown) {        
        panel.removeAll();
        panel.add(folderTable);
        tableShown = true;
      }      
      folderTable.refresh();
    } 
    else {      
      if(tableShown) {        
        panel.removeAll();
        panel.add(dropPanel);
        tableShown = false; 
      }      
      dropPanel.updateUI();
    }
  }
}
