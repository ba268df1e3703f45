/*
 * Drives a skinned file-list table over the child list of the folder being shown. currentItems
 * holds the FolderVirtual entries, and a table row index is used as the index into that Vector
 * throughout. The constructor wires the model, renderer, row height, sort header and the listeners
 * in this package, which call back into the package-private table, currentItems and ftpLayout.
 * Selection checks decide whether rename, delete, upload and download may run. The actions then
 * either hand work to ftpLayout or send a CMD-prefixed broadcast through messageSender.
 * setViewFolderList swaps currentItems when another folder is shown.
 */
package qnext.external.services.file.qclient.viewList;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinTableCellRenderer;
import com.zalrelix.skin.SkinTableColumnDescription;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import qnext.external.services.file.FTPLayout;
import qnext.external.services.file.com.CMD;
import qnext.external.services.file.com.ClickEventHandle;
import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FileTypeList;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.com.MessageRunnable;
import qnext.external.services.file.qclient.ViewFiles;

public class ViewListPanel {
	
	ClickEventHandle clickHandler = new ClickEventHandle();
	private final RemoteCellRenderer cellRenderer;
	
	public final FTPLayout ftpLayout;
	final InstanceTable table;
	private final InstancePanel panel;
	final ViewFiles viewFiles;
	private final Skin skin;
	/**
	 * Created by the first setViewFolderList call; later calls only give it the new list.
	 */
	private VirtualNameCellEditor cellEditor = null;
	
	private ImageIcon sortUpIcon = Skin.findImage("Image.Jukebox.Sort.Up");
	private ImageIcon sortDownIcon = Skin.findImage("Image.Jukebox.Sort.Down");
	private int headerInsetLeft;
    private int headerInsetRight;
    
    private boolean rolloverUnderline;

	/**
	 * Name of a folder whose name cell should be opened for editing once it is found in
	 * currentItems. doAutoEditNewFolder consumes it and resets it to null.
	 */
	private String autoEditName = null;
	private FolderVirtual rootFolder;
	/**
	 * Child list of the folder being shown. Row i of the table is item i here, and the key, header
	 * and popup listeners read this list directly.
	 */
	Vector currentItems;
    private RemoteTableModel tableModel;
    private MessageRunnable messageSender = null;

	public ViewListPanel(FolderVirtual rootFolder, ViewFiles viewFiles, Skin skin, FTPLayout ftpLayout, InstanceTable table, RemoteTableModel tableModel, InstancePanel panel, MessageRunnable messageSender)
	{
		super();
		this.rootFolder=rootFolder;
		this.skin=skin;
		
		this.viewFiles = viewFiles;
		this.ftpLayout = ftpLayout;
		this.table = table;
		this.panel = panel;
		this.currentItems = rootFolder.getChildList(); 
		this.tableModel = tableModel;
		this.messageSender=messageSender;
		
		// レコード情報
	    table.setModel(tableModel);
	    // The renderer is handed the same Vector, so it must be updated whenever currentItems is
	    // replaced, as setViewFolderList does.
	    cellRenderer = new RemoteCellRenderer(currentItems);
	    table.setDefaultRenderer(JLabel.class, cellRenderer);
	    
	    // Preferred widths are percentages of the table's current width. For a width of 1000, the
	    // first column gets 370 and the next two get 120 each.
	    int width = table.getSize().width;
	    table.getColumn(tableModel.titles[0]).setPreferredWidth(width * 37 / 100);
	    table.getColumn(tableModel.titles[1]).setPreferredWidth(width * 12 / 100);
	    table.getColumn(tableModel.titles[2]).setPreferredWidth(width * 12 / 100);
	    
	    // Column reordering is off, so the view column index that HeaderClickListener passes to
	    // sortItems follows the model's column order.
	    table.getTableHeader().setReorderingAllowed(false);
    	table.setShowHorizontalLines(false);
    	table.setShowVerticalLines(false);

    	// 行のレンダリング設定
    	JTableHeader header = table.getTableHeader();
    	header.setUpdateTableInRealTime(true);
    	int vMargin 		= table.getRowMargin();
    	FontMetrics fm		= header.getFontMetrics(header.getFont());
    	int fontHeight		= fm.getHeight();
    	ImageIcon icon 		= FileTypeList.getFolderDefaultIcon(false);
    	int iconHeight		= icon.getIconHeight();
    	// Rows fit the taller of the folder icon and the header font, plus the margin on both
    	// sides and 4 pixels. A 16-pixel icon, a 15-pixel font and a margin of 1 give 16 + 2 + 4 =
    	// 22.
    	int cellHeight		= Math.max(iconHeight, fontHeight) + vMargin * 2 + 4;			
		table.setRowHeight(cellHeight);
	    header.addMouseListener(new HeaderClickListener(this));
		
		// カラムヘッダー
	    this.headerInsetLeft = skin.findConstantInteger("SERVICE.JUKEBOX.TABLE.HEADER.INSET.LEFT", 0);
	    this.headerInsetRight = skin.findConstantInteger("SERVICE.JUKEBOX.TABLE.HEADER.INSET.RIGHT", 16);	    
	    this.rolloverUnderline = skin.findConstant("SERVICE.JUKEBOX.TABLE.HEADER.ROLLOVER.UNDERLINE")
        	.equals("true") ? true : false;

	    // Starts with column 0 marked as sorted descending, which draws the down icon on it.
	    setSortedColumn(0, true);
	    table.addKeyListener(new TableKeyListener(this));
		panel.addMouseListener(new TablePopupListener(this));

		this.table.getParent().addMouseListener(new ViewListMouseListener(this));
		this.table.addMouseListener(new ViewListMouseHandler(this));
	    
	}

	/**
	 * Copies the table's row selection into the items' selected flags, after clearing every flag.
	 * Row indices past the end of currentItems are skipped. It pairs with selectRowsFromList
	 * around a sort.
	 */
	public void selectListFromRows() 
	{		
		int size = currentItems.size();
		int[] viewIndices = this.table.getSelectedRows();
		
		setAllUnselected(false);
		for(int i = 0; i < viewIndices.length; i++)
		{
			int ind= viewIndices[i];
			if(ind < size)
			{
				FolderVirtual vt = (FolderVirtual)currentItems.get(ind);
				vt.setSelected(true);
			}
		}
	}

	/**
	 * Showing enables the panel and table and makes both transparent. Hiding disables the table
	 * and makes both opaque, but leaves the panel's enabled state as it was.
	 */
	public void setVisible(boolean visible) 
	{
		if(visible)
		{
			this.panel.setVisible(true);
			this.panel.setOpaque(false);
			this.panel.setEnabled(true);
			this.table.setEnabled(true);
			this.table.setVisible(true);
			this.table.getTableHeader().setVisible(true);
			this.table.setOpaque(false);
		}
		else
		{
			this.panel.setVisible(false);
			this.panel.setOpaque(true);
			this.table.setEnabled(false);
			this.table.setVisible(false);
			this.table.getTableHeader().setVisible(false);
			this.table.setOpaque(true);
		}
	}
	/**
	 * Linear search of the table's selected view rows.
	 */
	boolean isRowSelected(int row)
	{
		int[] viewIndices = this.table.getSelectedRows();
		for(int i = 0; i < viewIndices.length; i++)
		{
			if(viewIndices[i] == row)
			return true;
		}		
		return false;
	}

	/**
	 * Ends a name edit left open and, for a right click on a row that is not selected, makes that
	 * row the only selection so the popup acts on it.
	 */
	final void shutdownFolderFunction(MouseEvent e)
	{
		if(table.isEditing())
			table.getCellEditor().stopCellEditing();
		int row = table.rowAtPoint(e.getPoint());
		if(row >= 0 && e.getButton() == MouseEvent.BUTTON3 && !isRowSelected(row))
		{
			table.clearSelection();
			table.addRowSelectionInterval(row, row);
		}
	}

	/**
	 * Acts on the first selected row only. A folder is opened in place; if it is listed under a
	 * search folder, it is first resolved through ftpLayout.getAbsoluteFolder. A search folder is
	 * opened as well, the back entry returns to the parent directory, and a file is queued for
	 * download. With no selection, or a row past currentItems, nothing happens.
	 */
	final void openSelectedItem()
	{
		int[] rows = this.table.getSelectedRows();
		if(rows.length < 1)
			return ;
		
		int ind = rows[0];
		if(ind >= currentItems.size())
			return;
		
		FolderVirtual vt = (FolderVirtual)currentItems.get(ind);
		if(vt.isFolder())
		{
			if(vt.getParent().isSearchFolder())
			{
				FolderVirtual folder = ftpLayout.getAbsoluteFolder(vt);
				vt = folder;
			}
			
			ftpLayout.openRemoteDirectory(vt, true, true);
		}
		else if(vt.isSearchFolder())
		{
			ftpLayout.openRemoteDirectory(vt, true, true);
		}
		else if(vt.isBackFolder())
		{
			ftpLayout.backToParentDirectory(vt);
		}
		else
		{
			if(vt.isFile())
			{
				ftpLayout.addFileToDownloadTransfer(vt);
			}
		}
	}
	/**
	 * Returns true as soon as one selected row within the bounds of items holds an entry for which
	 * isFolder is true. The given items Vector, not currentItems, is indexed by table row.
	 */
	public boolean isSearchFolderSelected(Vector items)
	{		
		int[] viewIndices = this.table.getSelectedRows();
		for(int i = 0; i < viewIndices.length; i++)
		{
			int ind = viewIndices[i];
			if(ind < items.size())
			{
				FolderVirtual ve = (FolderVirtual)items.get(ind);
				if(ve.isFolder())
					return true;
			}
		}

		return false;
	}
	/**
	 * Sends one add-search-folder broadcast per selected row, with the normalized system path
	 * appended to the command. Search and back entries and rows beyond items are skipped, and the
	 * selection is cleared afterwards even when nothing was sent.
	 */
	public void broadcastSearchList(Vector items) {

		int[] viewIndices = this.table.getSelectedRows();
		for(int i = 0; i < viewIndices.length; i++)
		{
			int ind = viewIndices[i];
			if(ind < items.size())
			{
				FolderVirtual ve = (FolderVirtual)items.get(ind);
				if(ve.isSearchFolder() || ve.isBackFolder())
					continue;
				
				String url = FileSupport.normalize(ve.getPathSystem());					
				messageSender.setBroadcastMessage(CMD.S_ADD_SEARCH_FOLDER + url);
			}
		}
		table.clearSelection();
	}

	/**
	 * Allowed only when the opened folder is not the root and permits upload.
	 */
	public boolean isCanCreateNewFolder() 
	{
		if(ftpLayout.openedFolder.isRoot())
			return false;
						
		if(!(ftpLayout.openedFolder.isCanUpload()))
			return false;
		
		return true;
	}

	/**
	 * Rename needs exactly one selected row whose item is not downloading and has no downloading
	 * item anywhere below it. The item must also permit upload and must not sit directly under the
	 * root or a search folder.
	 */
	public boolean isSelectItemsOkForRename() 
	{
		int[] rows = this.table.getSelectedRows();
		if(rows.length != 1)
			return false;
		
		int ind = rows[0];
		if(ind >= currentItems.size())
			return false;
		
		FolderVirtual vt = (FolderVirtual)currentItems.get(ind);
		
		if(vt.isDownloading())
			return false;
				
		Vector childs = vt.getChildList();
		boolean isChildDownloaded = FolderVirtual.isAnyChildTreeDoDownload(childs);
		if(isChildDownloaded)
			return false;
		
		if(!(vt.isCanUpload()))
			return false;
		
		if(vt.getParent().isRoot())
			return false;

		if(vt.getParent().isSearchFolder())
			return false;
		
		return true;
	}

	/**
	 * Returns true if at least one selected row passes the same tests that doDeleteSelectFolder
	 * applies, so a delete is requested only when something will be sent.
	 */
	public boolean isSelectItemsOkForDelete() 
	{
		int[] rows = this.table.getSelectedRows();
		if(rows.length < 1)
			return false;
		
		for(int i = 0; i < rows.length; i++)
		{
			int ind= rows[i];
			if(ind >= currentItems.size())
				continue;
			
			FolderVirtual vt = (FolderVirtual)currentItems.get(ind);			
			if(vt.isDownloading())
				continue;
			
			Vector childs = vt.getChildList();
			boolean isChildDownloaded = FolderVirtual.isAnyChildTreeDoDownload(childs);			
			
			if(!(vt.isCanUpload()))
				continue;
			
			if(vt.getParent().isRoot())
				continue;

			if(vt.getParent().isSearchFolder())
				continue;
			
			if(!isChildDownloaded)
				return true;
		}
		return false;
	}
		
	/**
	 * Precondition: ind must be a valid index into currentItems, since no bounds check is done
	 * here. Returns true only for a folder that permits upload.
	 */
	public boolean isSelectItemOkForUpload(int ind) 
	{			
		FolderVirtual vt = (FolderVirtual)currentItems.get(ind);
		
		if(vt.isFolder() && vt.isCanUpload())
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Returns true once any selected row within currentItems holds a folder or a file. A selection
	 * of other entries alone gives false.
	 */
	public boolean isSelectItemsOkForDownload() 
	{
		int[] rows = this.table.getSelectedRows();
		if(rows.length < 1)
			return false;
		
		for(int i = 0; i < rows.length; i++)
		{
			int ind= rows[i];
			if(ind >= currentItems.size())
				continue;
			
			FolderVirtual vt = (FolderVirtual)currentItems.get(ind);			
			if(vt.isFolder() || vt.isFile())
				return true;						
		}
		
		return false;
	}
	/**
	 * Returns the system path of the first selected folder that permits upload and is not removed,
	 * in selection order. Below the root, if no selected folder qualifies, the opened folder's own
	 * path is used when it permits upload. Otherwise the result is null, and it is also null when
	 * no folder is opened.
	 */
	public String getUploadPath() {
		
		int[] rows = this.table.getSelectedRows();
		
		FolderVirtual vt = null;
		if(ftpLayout.openedFolder == null)
		{
			return null;
		}

		if(ftpLayout.openedFolder.isRoot())
		{
			for(int i = 0; i < rows.length; i++)
			{
				int ind= rows[i];
				if(ind >= currentItems.size())
					continue;
				
				vt = (FolderVirtual)currentItems.get(ind);
				if(!(vt.isCanUpload()))
					continue;
				
				if(vt.isRemovedFolder())
					continue;
				if(vt.isFolder())
					return vt.getPathSystem();
			}

			return null;
		}
		else
		{
			for(int i = 0; i < rows.length; i++)
			{
				int ind= rows[i];
				if(ind >= currentItems.size())
					continue;
				
				vt = (FolderVirtual)currentItems.get(ind);
				if(!(vt.isCanUpload()))
					continue;
				
				if(vt.isRemovedFolder())
					continue;
				if(vt.isFolder())
					return vt.getPathSystem();
			}
			
			if(ftpLayout.openedFolder.isCanUpload())
				return ftpLayout.openedFolder.getPathSystem();
		}

		return null;
	}
	
	/**
	 * Clears the selected flag on every item in currentItems.
	 */
	void setAllUnselected(boolean b)
	{	
		for(int i =0; i < currentItems.size(); i++)
		{
			FolderVirtual vt = (FolderVirtual)currentItems.get(i);
			vt.setSelected(false);
		}
	}

	/**
	 * Finds the first item whose virtual name equals autoEditName, starts editing its name cell in
	 * column 0 and focuses the editor component. autoEditName is reset to null whether or not a
	 * row was found, so each request is tried once.
	 */
	public void doAutoEditNewFolder() 
	{
		if(autoEditName != null)
		{			
			int row = -1;	        
	        for(int i = 0; i < currentItems.size(); i++)
	        {
	        	FolderVirtual vt = (FolderVirtual)currentItems.get(i);
	        	String name = vt.getVirtualName();
	        	
	            if(name.equals(autoEditName))
	            {
	            	row = i;
	            	break;
	            }
	        }
	    
	        if(row != -1)
	        {
	            table.editCellAt(row, 0);
	    	    Component c = table.getEditorComponent();
	    	    c.requestFocusInWindow();
	         }
	        
	        autoEditName = null;
		}
	}
	
	/**
	 * Picks the first free name among New Folder, New Folder (2), New Folder (3) and so on,
	 * checking each with the opened folder's isNameUniq. When New Folder and New Folder (2) are
	 * taken, the name becomes New Folder (3).
	 */
	public void doCreateNewFolder() 
	{		
		String baseName = "New Folder";
	    String name = "New Folder";
	    for (int i = 0; i < 1000; i++) 
	    {	    	
	        if (ftpLayout.openedFolder.isNameUniq(name)) 
	        {
	            break;
	        }
	        else
	        {	        	
	        	 name = baseName + " (" + Integer.toString(i+2) + ")";	        	       
	        }
	    }
	    
	    autoEditName = name;
	    
	    // The new path is the opened folder's system path, a slash and the chosen name.
	    String url = (ftpLayout.openedFolder.getPathSystem() + "/" + name);
	    // When an item anywhere under the opened folder's root is downloading, a local
	    // FolderVirtual entry is added to the opened folder's children right away and editing
	    // starts on it. In every case, the new-folder command with the path is broadcast.
	    if(FolderVirtual.isAnyChildTreeDoDownload(ftpLayout.openedFolder.getRoot().getChildList()))
	    {
	    	FolderVirtual vt =new FolderVirtual(FileTypeList.FOLDER);
	 	    vt.setPathSystem(url);
	 	    vt.setVirtualName(name);
	 	    vt.setParent(ftpLayout.openedFolder);
	 	    vt.setCanUpload(true);
	 	    ftpLayout.openedFolder.getChildList().add(vt);
	 	    
	 	    doAutoEditNewFolder();
	    }
	   
	    messageSender.setBroadcastMessage(CMD.S_DO_NEW_FOLDER + url);
	}
	/**
	 * Starts editing the name cell of the single selected row and gives it focus. Nothing happens
	 * unless exactly one row is selected. The editor's focus and key listeners commit the edit.
	 */
	public void doRenameSelectFolder() 
	{
		int[] rows = this.table.getSelectedRows();
		if(rows.length != 1)
			return ;
		
	    table.editCellAt(rows[0], 0);
	    Component c = table.getEditorComponent();
	    c.requestFocusInWindow();		
	}
	
	public void serverRenameFolder(String selectedData, String text) 
	{
		// Each of the two values is followed by the same separator marker, so the receiving side
		// can split them apart after the rename command.
		String used = selectedData + "<#/:\\#>" + text + "<#/:\\#>";
		messageSender.setBroadcastMessage(CMD.S_DO_RENAME_FOLDER + used);
	}

	/**
	 * Broadcasts one delete command per selected item that passes the same tests as
	 * isSelectItemsOkForDelete, and collects those items. When something under the opened folder's
	 * root is downloading, the collected items are also removed from currentItems at once. The
	 * table is then refreshed if any were removed.
	 */
	public void doDeleteSelectFolder() 
	{
		Vector deleteFolders = new Vector();
		int[] rows = this.table.getSelectedRows();
		for(int i = 0; i < rows.length; i++)
		{
			int ind= rows[i];
			if(ind >= currentItems.size())
				continue;
			
			FolderVirtual vt = (FolderVirtual)currentItems.get(ind);			
			if(!vt.isCanUpload())
				continue;
			
			if(vt.getParent().isRoot() || vt.getParent().isSearchFolder())
				continue;
			
			if(vt.isDownloading())
				continue;

			Vector childs = vt.getChildList();
			if(FolderVirtual.isAnyChildTreeDoDownload(childs))
				continue;
			
			deleteFolders.add(vt);			
			String url = vt.getPathSystem();
			messageSender.setBroadcastMessage(CMD.S_DO_DELETE_FOLDER + url);
		}
		
		if(FolderVirtual.isAnyChildTreeDoDownload(ftpLayout.openedFolder.getRoot().getChildList()))
	    {
		
			for(int i = 0; i < deleteFolders.size(); i++)
			{
				FolderVirtual removedFolder = (FolderVirtual)deleteFolders.get(i);
				currentItems.removeElement(removedFolder);
			}
			
			if(deleteFolders.size() > 0)
			{
				table.updateUI();
			}
	    }
	}

	/**
	 * Queues each selected folder as a folder transfer and each selected file as a file transfer,
	 * in selection order. Rows past currentItems are skipped.
	 */
	public void startDownloadFiles() 
	{
		int[] rows = this.table.getSelectedRows();
		if(rows.length < 1)
			return ;
				
		for(int i = 0; i < rows.length; i++)
		{
			int ind= rows[i];
			if(ind >= currentItems.size())
				continue;
			
			FolderVirtual vt = (FolderVirtual)currentItems.get(ind);
			if(vt.isFolder())
			{
				ftpLayout.addFolderToDownloadTransfer(vt);
			}
			else if(vt.isFile())
			{
				ftpLayout.addFileToDownloadTransfer(vt);
			}
		}
	}

	public String getToolTipText(FolderVirtual vt) 
	{
		return FileSupport.formatToolTipText(vt, ftpLayout.iND, false);
	}

	/**
	 * Rebuilds the header description of every column from its model name. Only colIndex gets an
	 * icon: the down icon when desc is true, the up icon otherwise. The panel is then redrawn.
	 */
	public void setSortedColumn(int colIndex, boolean desc)
	{
		SkinTableCellRenderer header = (SkinTableCellRenderer) this.table.getTableHeader().getDefaultRenderer();
		for (int i = 0; i < this.table.getColumnModel().getColumnCount(); ++i) {
			ImageIcon logo = null;
			if (i == colIndex) {
				logo = (desc) ? sortDownIcon : sortUpIcon;
			}
			header.putDescription(i, new SkinTableColumnDescription(this.table.getModel().getColumnName(i), 
				true, 
				this.rolloverUnderline, 
				null, 
				logo, 
		        headerInsetLeft, 
		        headerInsetRight));
		}
		
		this.panel.updateUI();
	}

	/**
	 * Points currentItems and the renderer at the new folder's child list. The first call also
	 * stops JTable from starting an edit on typing and installs the name editor on column 0. Later
	 * calls only give the editor the new list.
	 */
	public void setViewFolderList(FolderVirtual item) 
	{		
		this.currentItems = item.getChildList();		
		cellRenderer.setChildList(currentItems);
		if(cellEditor==null)
		{
		    table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);		    
		    table.setEditingColumn(0);
		    cellEditor = new VirtualNameCellEditor(this.skin, this, currentItems);		   
		    TableColumn cln =table.getColumn(tableModel.titles[0]);	    
		    cln.setCellEditor(cellEditor);
		}
		else
		{
			cellEditor.setVirtuals(currentItems);
		}	    
	}

	/**
	 * Rebuilds the table selection from the items' selected flags, the reverse of
	 * selectListFromRows, so a selection saved before a sort lands on the items' new rows.
	 */
	public void selectRowsFromList() 
	{
		int size = currentItems.size();		
		this.table.clearSelection();
		
		for(int i = 0; i < size; i++)
		{
			FolderVirtual vt = (FolderVirtual)currentItems.get(i);
			if(vt.isSelected())
			{
				this.table.addRowSelectionInterval(i, i);				
			}
		}	
	}

	/**
	 * Returns true when the item's parent is the root. It is also true when the item is listed
	 * under a search folder and its system path equals that of one of rootFolder's direct
	 * children. An item with a null path can only match the first test.
	 */
	public boolean isRootFolder(FolderVirtual vt) 
	{
		if(vt.getParent().isRoot())
			return true;		
	
		String url = vt.getPathSystem();
		if(url == null)
			return false;
		
		if(vt.getParent().isSearchFolder())
		{
			Vector childs = rootFolder.getChildList();
			for(int i = 0; i < childs.size(); i++)
			{
				FolderVirtual vt2 = (FolderVirtual)childs.get(i);
				String url2 = vt2.getPathSystem();
				if(url2 == null)
					continue;
				
				if(url.equals(url2))
				{
					return true;
				}
			}
		}
		return false;
	}
}
