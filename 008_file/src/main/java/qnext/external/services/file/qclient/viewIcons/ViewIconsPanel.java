/*
 * Shows the children of an opened remote folder as a grid of icons drawn by an ItemRenderer,
 * inside a skinned scroll pane that is added to the centre of a container panel. Selection, focus,
 * editing and drag marks live on each FolderVirtual in folderItems, not in the panel, so most
 * methods work by scanning that vector for the first or last selected, focused or visible index.
 * Package-private handlers take raw key, mouse and drag input and turn it into selection changes,
 * scrolling and actions. Folder creation, rename, delete and search requests go out as command
 * strings through the MessageRunnable, while opening, downloading and sorting are handed to
 * FTPLayout. Sizing runs in a fixed order: updateScrollIncrements first pushes the items to the
 * renderer, then updatePreferredSize computes the grid size from the renderer's item and gap
 * metrics.
 */
package qnext.external.services.file.qclient.viewIcons;

import com.zalrelix.skin.ComponentTemplate;
import com.zalrelix.skin.FramePanel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinTableCellRenderer;
import com.zalrelix.skin.SkinTableColumnDescription;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.JTableHeader;

import qnext.external.services.file.FTPLayout;
import qnext.external.services.file.com.CMD;
import qnext.external.services.file.com.ClickEventHandle;
import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FileTypeList;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.com.IND;
import qnext.external.services.file.com.MessageRunnable;
import qnext.external.services.file.com.SystemUtil;
import qnext.external.services.file.qclient.ClientPopup;
import qnext.external.services.file.qclient.FileDropTargetUpload;
import qnext.external.services.file.qclient.ViewFiles;
import qnext.external.services.file.qclient.viewList.RemoteTableModel;
import qnext.services.api.ClientAPI;

/**
 * Acts as the viewport view of its own scroll pane and paints every item itself, so it does no
 * Swing layout of children beyond the rename field.
 */
public class ViewIconsPanel extends InstancePanel {
	
	ClickEventHandle clickEventHandle = new ClickEventHandle();
	
	
	private Color selectionColor;
	private Color selectionBorderColor;
	/**
	 * Index of the item under the mouse, or -1 when the pointer is over empty space.
	 */
	private int rolloverIndex = -1;
	private InstanceScrollPane scrollPane;
	InstanceTextField nameField;
	/**
	 * Set by doCreateNewFolder and consumed once by doAutoEditNewFolder, which clears it whether
	 * or not a matching item was found.
	 */
	private String pendingNewFolderName = null;
	
	private ImageIcon sortUpIcon = Skin.findImage("Image.Jukebox.Sort.Up");
	private ImageIcon sortDownIcon = Skin.findImage("Image.Jukebox.Sort.Down");
	private int headerInsetLeft;
	private int headerInsetRight;
	private boolean headerRolloverUnderline;
	
	
	/**
	 * Drag rectangle corners in panel coordinates; dragStartPoint is recorded on the first
	 * setDragPt call after dragActive was false, and finishDrag ends the drag.
	 */
	Point dragStartPoint = new Point();
	private Point dragEndPoint = new Point();
	boolean dragActive = false;
	ItemRenderer itemLayout;
	/**
	 * Passed unchanged to the renderer for every item on each paint.
	 */
	boolean paintFlag;
	InstanceTable table;
	FTPLayout ftpLayout;
	
	JPanel containerPanel=null;

	/**
	 * Children shown in the grid; every index used in this class, including table row numbers in
	 * selectItemsFromTable, indexes into this vector. It is replaced by setViewFolderList.
	 */
	Vector folderItems=null; 
	ViewFiles viewFiles;
	
	IND iND;
	
	public FileTypeList fileTypeList;
	private MessageRunnable messageRunnable;
	
	private Skin skin;
	
	
	/**
	 * Only used by the public constructor to reach the InstancePanel constructor before any field
	 * is set.
	 */
	private ViewIconsPanel(SkinFrame frame, ComponentTemplate t, FramePanel panel, Insets i) {
		super(frame, t, panel, i);
	}
	
	
	public ViewIconsPanel(
			ClientAPI clientAPI,    
			ViewFiles viewFiles,            
			FTPLayout ftpLayout,            
			InstancePanel containerPanel,  
			FolderVirtual root,            
			Font rendererFont,                     
			InstanceTable table,                
			RemoteTableModel remoteModel,         
			MessageRunnable messageRunnable)
	{
		// Uses the frame owned by ftpLayout and the skin's "Default.Static" template, with no
		// insets.
		this(ftpLayout.frame, clientAPI.skin.getSkin().findTemplate("Default.Static"), new FramePanel(), new Insets(0,0,0,0));
		
		this.viewFiles = viewFiles;		
		this.ftpLayout = ftpLayout;
		this.containerPanel = containerPanel;
		this.folderItems = root.getChildList();
		this.iND = ftpLayout.iND;
		this.fileTypeList=ftpLayout.fileTypeList;
		this.messageRunnable = messageRunnable;
		this.table = table;
		this.skin = clientAPI.skin.getSkin();
		
		int rowHeight = ftpLayout.iND.getIntConstant("ITEM_HEIGHT_SMALL");
		table.setModel(remoteModel);
		
		// Column widths are integer percentages of the table's current width; a 500-pixel table
		// gives 185, 60 and 60. If the table has not been laid out yet its width is 0 and all
		// three preferred widths become 0.
		int tableWidth = table.getSize().width;
		table.setRowHeight(18);
		table.getColumn(remoteModel.titles[0]).setPreferredWidth(37*tableWidth/100);
		table.getColumn(remoteModel.titles[1]).setPreferredWidth(12*tableWidth/100);
		table.getColumn(remoteModel.titles[2]).setPreferredWidth(12*tableWidth/100);
		table.getTableHeader().setReorderingAllowed(false);
		
		// The row height that stays in effect is the ITEM_HEIGHT_SMALL constant plus 2, so a
		// constant of 16 yields 18.
		table.setRowHeight(rowHeight+2);
		JTableHeader jH = table.getTableHeader();
		jH.setUpdateTableInRealTime(true);
		
		// Header clicks are routed to a listener that receives this panel.
		PanelMouseReleaseAdapter pmr = new PanelMouseReleaseAdapter(this);
		jH.addMouseListener(pmr);
		
		// Header insets fall back to 0 on the left and 16 on the right when the skin defines no
		// value; the rollover underline is on only when the skin constant is exactly "true".
		headerInsetLeft = skin.findConstantInteger("SERVICE.JUKEBOX.TABLE.HEADER.INSET.LEFT", 0);
		headerInsetRight = skin.findConstantInteger("SERVICE.JUKEBOX.TABLE.HEADER.INSET.RIGHT", 16);
		headerRolloverUnderline = skin.findConstant("SERVICE.JUKEBOX.TABLE.HEADER.ROLLOVER.UNDERLINE").equals("true");
		// Must run after the model is set and the header insets are read, because setSortedColumn
		// reads the model's column names and these inset fields; the header starts with column 0
		// sorted ascending.
		setSortedColumn(0, true);
		
		
		// Hidden text field used for in-place renaming; with the null layout set below it is
		// positioned by hand.
		nameField = skin.utility.createTemplateTextField();
		nameField.setLocation(100, 100);
		nameField.setSize(100, 20);
		add(nameField);
		nameField.setVisible(false);
		
		selectionColor = iND.getColorRGBA("COLOR_RGBA_SELECT_BYWINDOW");
		selectionBorderColor = iND.getColorRGB("COLOR_SELECT_BYWINDOW_BORDER");
		setBackground(table.getBackground());
		setFont(table.getFont());
        
		// The renderer gets the same item vector and rename field, and it must exist before the
		// sizing calls further down, which read its metrics.
		itemLayout = new ItemRenderer(clientAPI.skin.getSkin(), clientAPI, this, folderItems, table, iND, nameField);
		setOpaque(true);
		getBaseComponent().setOpaque(true);
		setLayout(null);
		scrollPane = skin.utility.createTemplateScrollPane("Default.Table.ScrollPane", true);
		// The panel itself becomes the scrolled view, and the scroll pane, not the panel, is what
		// goes into the container.
		scrollPane.setViewportView(this);
		
		scrollPane.setBorder(null);
		scrollPane.setOpaque(false);
		scrollPane.setFocusable(false);
		// The grid wraps items into as many columns as fit the width, so horizontal scrolling is
		// never needed.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		containerPanel.add(scrollPane, BorderLayout.CENTER);
		
		// Files dropped on the panel are handed to an upload drop target built from the layout and
		// view.
		setDropTarget(new FileDropTargetUpload(ftpLayout, viewFiles));
		scrollPane.getVerticalScrollBar().setAutoscrolls(false);
		
		// Temporary size taken from the container; updatePreferredSize below replaces it with the
		// real grid size once the renderer has item metrics.
		setPreferredSize(containerPanel.getSize());
		{
			// navigation keys are handled by the panel, not by the scroll pane
			InputMap i = scrollPane.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			i.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "none");
			i.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "none");
			i.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "none");
			i.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "none");
		}
		
		// Order matters: updateScrollIncrements hands the items to the renderer, then
		// updatePreferredSize computes columns and rows from them.
		updateScrollIncrements();
		updatePreferredSize();
		setFocusable(true);
		setEnabled(true);
		// Replaces the table font set earlier; this is the font the panel keeps.
		setFont(rendererFont);

		// Each listener receives this panel so it can call back into its package-private handlers
		// and fields.
		ViewIconsPanel panel=this;
		nameField.addFocusListener(new RenameFocusListener(panel));
		panel.nameField.addKeyListener(new RenameKeyListener(panel));
		panel.addFocusListener(new PanelFocusListener(panel));
		panel.addKeyListener(new PanelKeyAdapter(panel));
		panel.addMouseMotionListener(new RolloverMouseMotionListener(panel));
		panel.containerPanel.addComponentListener(new PanelResizeAdapter(panel));
		panel.addMouseListener(new PanelMouseAdapter(panel));
	}
	
	
	/**
	 * Rebuilds the description of every header column so only the chosen column shows a sort icon:
	 * ascending uses sortDownIcon and descending sortUpIcon, while all other columns get a null
	 * icon. The header renderer must be a SkinTableCellRenderer for the cast to succeed.
	 */
	public void setSortedColumn(int col, boolean ascending) {
		SkinTableCellRenderer headerRenderer = (SkinTableCellRenderer) table.getTableHeader().getDefaultRenderer();
		ImageIcon unsortedIcon = null;
		ImageIcon icon = null;
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			if (i == col) {
				icon = ascending ? sortDownIcon : sortUpIcon;
			} else {
				icon = unsortedIcon;
			}
			headerRenderer.putDescription(i, new SkinTableColumnDescription(table.getModel().getColumnName(i), true, headerRolloverUnderline, null, icon, headerInsetLeft, headerInsetRight));
		}
		
		containerPanel.updateUI();
		table.getTableHeader().repaint();
	}
	
	
	
	/**
	 * Commits the rename field to the first item in editing state. It returns silently, leaving
	 * the field and editing flags as they are, when the trimmed name is empty, already used in the
	 * opened folder, starts with a dot, or no item is being edited.
	 */
	public void doRenameSelectItem ()
	{	
		String newName = nameField.getText().trim();
		if (newName.length() < 1) return;
		if (!ftpLayout.openedFolder.isNameUniq(newName)) return;
		if (newName.startsWith(".")) return;		
		int itemIndex = -1;
		for (int i=0; i<folderItems.size(); i++)	{
			FolderVirtual fv = (FolderVirtual)folderItems.get(i);
			if (fv.isEditing()) {itemIndex = i; break;}
		}
		if (itemIndex == -1) return;
		FolderVirtual selectFolder = (FolderVirtual)folderItems.get(itemIndex);
		selectFolder.setVirtualName(newName);
		// The old path must be read before setPathSystem overwrites it, because both the old and
		// new paths are sent to the server.
		String oldFolderName = selectFolder.getPathSystem();
		oldFolderName = FileSupport.normalize(oldFolderName);
		// The new path is the parent of the normalized old path, passed through stripPath and
		// deleteLastSlash, followed by '/' and the new name.
		String parentFolder = FileSupport.stripPath(oldFolderName);
		parentFolder = FileSupport.deleteLastSlash(parentFolder);
		String newFolderName = parentFolder + '/' + newName;
		selectFolder.setPathSystem(newFolderName);
		serverRenameFolder(oldFolderName, newFolderName);
	}
	
	/**
	 * Tooltip text and a repaint happen only when the hovered index changes; the new index is
	 * stored either way, so moving within one item does nothing.
	 */
	public synchronized void setRolloverItem(Point pt) {
		int itemIndex = itemLayout.getItemIndexAt(pt);
		if (itemIndex!=rolloverIndex){
			if (itemIndex !=-1) {
				setToolTipText("");
				setToolTipText(FileSupport.formatToolTipText((FolderVirtual)folderItems.get(itemIndex), iND, false));
				updateUI();
			} else {
				setToolTipText(null);
				updateUI();
			}
		}
		rolloverIndex=itemIndex;
	}
	
	public void clearRolloverItem() {
		rolloverIndex=-1;
	}
	
	public int getRolloverItem() {
		return rolloverIndex;
	}
	
	/**
	 * Returns early until the renderer reports a non-zero item width, since columns cannot be
	 * computed before that.
	 */
	final void updatePreferredSize() {
		if (itemLayout.itemWidth==0) return;
		ViewIconsPanel panel = this;
		int scrollbarWidth = 0;
		if (panel.scrollPane.getVerticalScrollBar().isVisible()){
			scrollbarWidth = panel.scrollPane.getVerticalScrollBar().getWidth();
		}
		int columnCount = panel.itemLayout.getColumnCount(scrollbarWidth); 
		int rows = panel.rowCountFor(scrollbarWidth);
		
		// When the rows computed with the current scrollbar state do not fit, the count is redone
		// for the opposite state: a hidden scrollbar has its width reserved, a visible one is no
		// longer counted.
		if (panel.itemLayout.isRowOutOfView(rows))
		{
			scrollbarWidth = 0;
			if (!panel.scrollPane.getVerticalScrollBar().isVisible()){
				scrollbarWidth = panel.scrollPane.getVerticalScrollBar().getWidth();
			}				
			columnCount = panel.itemLayout.getColumnCount(scrollbarWidth);
			rows = panel.rowCountFor(scrollbarWidth);			
		}
		
		int itemPlusGap_H=panel.itemLayout.itemWidth+panel.itemLayout.gapH;
		int itemPlusGap_V=panel.itemLayout.itemHeight+panel.itemLayout.gapV;
		// Each axis is one leading gap plus item-plus-gap per cell; for items 80 by 60 with gaps
		// 10 and 8, four columns and three rows give 10+90*4=370 by 8+68*3=212.
		Rectangle r = new Rectangle(0, 0, panel.itemLayout.gapH+itemPlusGap_H*columnCount, panel.itemLayout.gapV+itemPlusGap_V*rows);
		
		setPreferredSize(new Dimension(r.width, r.height));
		updateScrollIncrements();
	}
	
	
	/**
	 * Showing re-runs both sizing steps because the container size may have changed while it was
	 * hidden; hiding disables and hides the container and makes it opaque.
	 */
	public void setVisibleStatus(boolean isVisible){
		if (isVisible){
			containerPanel.setEnabled(true);
			containerPanel.setVisible(true);
			containerPanel.setOpaque(false);
			updateScrollIncrements();
			updatePreferredSize();
		} else {
			containerPanel.setEnabled(false);
			containerPanel.setVisible(false);
			containerPanel.setOpaque(true);
		}
	}
	
	
	/**
	 * Hands the current items and view type to the renderer, so it must run before anything that
	 * reads renderer metrics. It ends by asking ftpLayout to set the view position to the origin,
	 * so every call moves the view back to the top.
	 */
	private void updateScrollIncrements() {
		itemLayout.setItems(folderItems, viewFiles.getViewType());
		
		// One unit scroll moves exactly one row including its vertical gap.
		scrollPane.getVerticalScrollBar().setUnitIncrement(itemLayout.itemHeight + itemLayout.gapV);
		{
			int firstIndex = firstVisibleIndex();
			int lastIndex = lastVisibleIndex();
			int visibleItems = lastIndex - firstIndex;
			
			int scrollbarWidth = 0;
			if (scrollPane.getVerticalScrollBar().isVisible())
				scrollbarWidth = scrollPane.getVerticalScrollBar().getWidth();
			
			int itemCountPerRow = itemLayout.getColumnCount(scrollbarWidth);
			// A block scroll moves as many whole rows as the visible index span covers; first
			// visible 0, last 11 and 4 items per row give 11/4=2 rows, or 136 pixels for a
			// 68-pixel row. With no items both indices are -1 and the increment is 0.
			int blockIncrement = visibleItems/itemCountPerRow * (itemLayout.itemHeight + itemLayout.gapV);			
			
			scrollPane.getVerticalScrollBar().setBlockIncrement(blockIncrement);
		}
		ftpLayout.setViewScrollPos(scrollPane, 0, 0);
	}
	
	
	public void selectAllItems(boolean v) {
		for (int i=0; i<folderItems.size(); i++){
			FolderVirtual fv = (FolderVirtual)folderItems.get(i);
			fv.setSelected(v);
		}
	}
	/**
	 * Selects the inclusive range after ordering the bounds, so (7,3) selects items 3 through 7;
	 * it never clears anything first.
	 */
	private void selectRange(int start, int end) {
		if (end<start) {
			int temp=start;
			start=end;
			end=temp;
		}
		for (int i=start; i<=end; i++){
			FolderVirtual fv = (FolderVirtual)folderItems.get(i);
			fv.setSelected(true);
		}
	}
	/**
	 * Uses the first selected item as the anchor, clears everything, then selects from the anchor
	 * to end inclusive; with nothing selected only end is selected. Clearing and then calling this
	 * twice therefore selects exactly the range between the two arguments, because the first call
	 * has no anchor and selects only its own index.
	 */
	private void extendSelectionTo(int end) {
		int start = firstSelectedIndex();
		selectAllItems(false);
		if (start==-1) {
			selectRange(end, end);
			return;
		}
		if (end>start) {
			selectRange(start, end);
			return;
		}
		selectRange(end, start);
	}
	
	
	/**
	 * Clears the focus flag on every item; an index below zero leaves nothing focused, and any
	 * other index must be inside the vector.
	 */
	public void setFocusedItem(int index) {
		int i;
		
		for (i=0; i<folderItems.size(); i++){
			FolderVirtual fv = (FolderVirtual)folderItems.get(i);
			fv.setFocused(false);
		}
		
		if (index>=0){
			FolderVirtual fv = (FolderVirtual)folderItems.get(index);
			fv.setFocused(true);
		}
	}
	
	
	public void stopNameEditing() {
		nameField.setVisible(false);
		for (int i=0; i<folderItems.size(); i++) {
			FolderVirtual fv = (FolderVirtual)folderItems.get(i);
			fv.setEditingStatus(false);
		}
	}
	
	
	/**
	 * Clears selection and rollover before navigating, since the item vector is about to change.
	 * The isFolder test comes first, and a folder listed under a search folder is swapped for its
	 * absolute folder before it is opened; back items return to the parent and files are queued
	 * for download.
	 */
	private void openItem(FolderVirtual fv) {

		selectAllItems(false);
		clearRolloverItem();
		if (fv.isFolder()) {
			if(fv.getParent().isSearchFolder()){
				fv = ftpLayout.getAbsoluteFolder(fv);
			}
			ftpLayout.openRemoteDirectory(fv, true, true);
		} else if (fv.isSearchFolder()){
			ftpLayout.openRemoteDirectory(fv, true, true);
		} else if (fv.isBackFolder() ) {
			ftpLayout.backToParentDirectory(fv);
		} else if (fv.isFile() ){
			ftpLayout.addFileToDownloadTransfer(fv);
		}
	}
	
	public void setViewFolderList(FolderVirtual folder)
	{
		folderItems = folder.getChildList();
		updateScrollIncrements();
		updatePreferredSize();
	}
	/**
	 * Returns true as soon as any folder in the given vector is selected, regardless of whether it
	 * is a search folder.
	 */
	public boolean isSearchFolderSelected(Vector children){
		for (int i=0 ;i<children.size(); i++){
			FolderVirtual fv = (FolderVirtual)children.get(i);
			if (fv.isFolder() && fv.isSelected()){
				return true;
			}
		}
		return false;
	}
	/**
	 * Sends one add-search-folder command per selected item that is neither a search nor a back
	 * item, using its normalized system path. The selection cleared at the end is that of
	 * folderItems, not of the vector passed in.
	 */
	public void broadcastSearchList(Vector children){
		for (int i=0 ;i<children.size(); i++){
			FolderVirtual fv = (FolderVirtual)children.get(i);
			if (fv.isSelected() 
					&& !fv.isSearchFolder() && !fv.isBackFolder()){
				String folderName = FileSupport.normalize(fv.getPathSystem());
				String message = CMD.S_ADD_SEARCH_FOLDER+folderName;
				messageRunnable.setBroadcastMessage(message);						
			}
		}
		selectAllItems(false);
	}
	
	
	public boolean isCanCreateNewFolder() {
		if (ftpLayout.openedFolder.isRoot()) return false;
		if (!ftpLayout.openedFolder.isCanUpload()) return false;
		else return true;
	}
	
	/**
	 * Requires exactly one selected item, which must not be downloading or have a downloading
	 * descendant, must allow upload, and must not sit directly under the root or a search folder.
	 */
	public boolean isSelectItemsOkForRename() {
		if (getSelectedItemsCount() != 1) return false;
		for (int i=0; i<folderItems.size(); i++){
			FolderVirtual fv=(FolderVirtual)folderItems.get(i);
			if (fv.isSelected()) {
				if (fv.isDownloading()) return false;
				Vector children = fv.getChildList();
				if (FolderVirtual.isAnyChildTreeDoDownload(children))
					return false;
				if (fv.isCanUpload() 
						&& !fv.getParent().isRoot()
						&& !fv.getParent().isSearchFolder()) {
					return true;
				}
			}
		}		
		
		return false;
	}
	
	/**
	 * Returns true when at least one selected item passes the same tests doDeleteSelectFolder
	 * applies, so a mixed selection can still enable delete.
	 */
	public boolean isSelectItemsOkForDelete() {
		for (int i=0; i<folderItems.size(); i++){
			FolderVirtual fv=(FolderVirtual)folderItems.get(i);
			if (fv.isSelected() && !fv.isDownloading()){
				Vector children = fv.getChildList();
				boolean isAnyChildTreeDoDownload = FolderVirtual.isAnyChildTreeDoDownload(children);
				if (fv.isCanUpload() 
						&& !fv.getParent().isRoot()
						&& !fv.getParent().isSearchFolder()
						&& !isAnyChildTreeDoDownload) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	public boolean isSelectItemsOkForDownload() {
		for (int i=0; i<folderItems.size(); i++){
			FolderVirtual fv=(FolderVirtual)folderItems.get(i);
			if (fv.isSelected() && (fv.isFolder() || fv.isFile())){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * True only when the item under the point is a folder that allows upload; empty space gives
	 * false.
	 */
	public boolean isSelectItemOkForUpload(Point pt) {	
		int itemIndex = itemLayout.getItemIndexAt(pt);
		if (itemIndex == -1) return false;
		FolderVirtual fv = (FolderVirtual) folderItems.get(itemIndex);
		if (fv.isCanUpload() && fv.isFolder())
			return true;
		return false;
	}
	/**
	 * Returns three kinds of result: "" with no opened folder, a path when one is found, and null
	 * otherwise. In the root only a selected, uploadable, non-removed folder counts; elsewhere a
	 * selected uploadable folder wins, then the opened folder itself if it allows upload.
	 */
	public String getUploadPath(){
		if (ftpLayout.openedFolder==null) return "";
		if (ftpLayout.openedFolder.isRoot()){
			for (int i=0; i<folderItems.size(); i++){
				FolderVirtual fv=(FolderVirtual)folderItems.get(i);
				if (fv.isSelected() && fv.isCanUpload() && !fv.isRemovedFolder() && fv.isFolder()){
					return fv.getPathSystem();
				}
			}
			return null;
		}
		for (int i=0; i<folderItems.size(); i++){
			FolderVirtual fv=(FolderVirtual)folderItems.get(i);
			if (fv.isSelected() && fv.isCanUpload() && fv.isFolder()){
				return fv.getPathSystem();
			}
		}
		if (ftpLayout.openedFolder.isCanUpload()){
			return ftpLayout.openedFolder.getPathSystem();
		}
		return null;
	}
	
	
	/**
	 * Puts only the first item whose virtual name equals the pending name into editing state, then
	 * forgets the pending name so the auto-edit happens at most once.
	 */
	public void doAutoEditNewFolder() {
		if (pendingNewFolderName == null) return;
		for (int i=0; i<folderItems.size(); i++){
			FolderVirtual fv = (FolderVirtual)folderItems.get(i);
			String folderName = fv.getVirtualName();
			if (folderName.equals(pendingNewFolderName)){
				fv.setEditingStatus(true);
				break;
			}
		}
		pendingNewFolderName = null;
	}
	
	
	
	/**
	 * Tries "New Folder", then "New Folder (2)", "(3)" and so on. With "New Folder" and "(2)"
	 * taken, the loop sets "(2)" at i=0, "(3)" at i=1, and breaks at i=2. After 1000 attempts the
	 * last name tried, "(1001)", is kept unchecked.
	 */
	public void doCreateNewFolder()	{
		String folderName = "New Folder";
		String displayName = "New Folder";
		for (int i=0; i<1000; i++)	{
			if (ftpLayout.openedFolder.isNameUniq(displayName)) break;
			displayName = folderName + " (" + Integer.toString(i+2) + ")";
		}
		String pathName = ftpLayout.openedFolder.getPathSystem();
		pathName += '/' + displayName;		
		pendingNewFolderName = displayName;
		// While any download is running in the tree, the folder is added locally at once and put
		// into editing; otherwise the name stays pending for a later doAutoEditNewFolder. The
		// create command is broadcast in both cases.
		if (FolderVirtual.isAnyChildTreeDoDownload(ftpLayout.getRoot().getChildList())){
			FolderVirtual fv= new FolderVirtual(FileTypeList.FOLDER);
			fv.setPathSystem(pathName);
			fv.setVirtualName(displayName);
			fv.setParent(ftpLayout.openedFolder);
			fv.setCanUpload(true);
			ftpLayout.openedFolder.getChildList().add(fv);
			doAutoEditNewFolder();
		}
		messageRunnable.setBroadcastMessage(CMD.S_DO_NEW_FOLDER + pathName);
	}
	
	public void serverRenameFolder(String oldFolderName, String newFolderName) {
		
		String message ="";
		String mes="";
		
	    // The old and new paths are each followed by the same literal separator token, and the
	    // rename command prefix goes in front.
	    message = oldFolderName + "<#/:\\#>" + newFolderName + "<#/:\\#>";
	    mes=CMD.S_DO_RENAME_FOLDER + message;
		messageRunnable.setBroadcastMessage(mes);
	}	
	/**
	 * Only flags the first selected item as editing; the rename itself is committed later by
	 * doRenameSelectItem.
	 */
	public void doRenameSelectFolder() {
		int itemIndex = firstSelectedIndex();
		if (itemIndex == -1) return;
		FolderVirtual selectFolder = (FolderVirtual)folderItems.get(itemIndex);
		selectFolder.setEditingStatus(true);
	}
	
	/**
	 * Broadcasts one delete command per selected item that passes the same checks as
	 * isSelectItemsOkForDelete.
	 */
	public void doDeleteSelectFolder() {
		Vector deleteItems = new Vector();
		for (int i=0; i<folderItems.size(); i++){
			FolderVirtual selectFolder=(FolderVirtual)folderItems.get(i);
			if (selectFolder.isSelected() 
					&& selectFolder.isCanUpload()
					&& !selectFolder.getParent().isRoot()
					&& !selectFolder.getParent().isSearchFolder()
					&& !selectFolder.isDownloading()
					&&!FolderVirtual.isAnyChildTreeDoDownload( selectFolder.getChildList())
					){
				deleteItems.add(selectFolder);
				String message ="";
				String mes="";
				String folderName = selectFolder.getPathSystem();
		        message = folderName;
		        mes=CMD.S_DO_DELETE_FOLDER + message;
				messageRunnable.setBroadcastMessage(mes);
			}
		}		
		// While a download is running anywhere in the tree, deleted items are only removed from
		// the local vector and repainted; otherwise the whole remote directory is refreshed.
		if (FolderVirtual.isAnyChildTreeDoDownload(ftpLayout.openedFolder.getRoot().getChildList())){
			for (int i=0; i<deleteItems.size(); i++){
				FolderVirtual selectFolder=(FolderVirtual)deleteItems.get(i);				
				folderItems.remove(selectFolder);
			}
			if (deleteItems.size()>0){
				ViewIconsPanel.this.updateUI();				
			}			
		} else {
			ftpLayout.refreshRemoteDirectory();
		}
	}
	/**
	 * Folders are queued as folder transfers and files as file transfers; selected items that are
	 * neither are skipped.
	 */
	public void startDownloadFiles() {		
		for (int i=0; i<folderItems.size(); i++){
			FolderVirtual selectFolder=(FolderVirtual)folderItems.get(i);
			if (selectFolder.isSelected())	{
				if (selectFolder.isFolder()) {
					ftpLayout.addFolderToDownloadTransfer(selectFolder);
				} else if (selectFolder.isFile()){
					ftpLayout.addFileToDownloadTransfer(selectFolder);
				}
			}
		}
	}		
	final int firstSelectedIndex() {
		for (int i=0; i<folderItems.size(); i++){
			FolderVirtual fv = (FolderVirtual)folderItems.get(i);
			if (fv.isSelected()){
				return i;
			}
		}
		return -1;
	}
	final int lastSelectedIndex() {
		if (folderItems.size()==0) return -1;
		for (int i=folderItems.size()-1; i>=0; i--) {
			FolderVirtual fv = (FolderVirtual)folderItems.get(i);
			if (fv.isSelected()) {
				return i;
			}
		}
		return -1;
	}
	// first selected item, otherwise focuses the first item
	final int focusIndexOrFirst() {
		int i = firstSelectedIndex();
		if (i!=-1) {
			return i;
		}
		if (folderItems.size()==0) return -1;
		
		FolderVirtual fv = (FolderVirtual)folderItems.get(0);
		fv.setFocused(true);
		return 0;
	}
	final int focusedIndex() {
		for (int i=0; i<folderItems.size(); i++){
			FolderVirtual fv = (FolderVirtual)folderItems.get(i);
			if (fv.isFocused()) return i;
		}
		return -1;
	}
	
	
	public int getSelectedItemsCount() {
		int count = 0;
		for (int i=0; i<folderItems.size(); i++){
			FolderVirtual fv = (FolderVirtual)folderItems.get(i);
			if (fv.isSelected()) {
				count++;
			}
		}	
		return count;
	}
	final int firstVisibleIndex() {
		for (int i=0; i<folderItems.size(); i++){
			if (isIndexVisible(i)) return i;
		}
		return -1;
	}
	final int lastVisibleIndex() {
		if (folderItems.size()<1) return -1;
		for (int i=folderItems.size()-1; i>=0; i--) {
			if (isIndexVisible(i)) return i;
		}
		return -1;
	}
	/**
	 * Only the item's top edge is tested, inclusive at both ends, so an item whose top lies
	 * exactly on the view's bottom edge counts as visible.
	 */
	private boolean isIndexVisible(int itemIndex) {
		Point p = itemLayout.getItemPosition(itemIndex);
		Point viewPos = scrollPane.getViewport().getViewPosition();
		Rectangle viewSize = scrollPane.getViewport().getViewRect();
		int viewT=viewPos.y;
		int viewB=viewPos.y+viewSize.height;
		if (p.y<viewT || p.y>viewB) return false;
		return true;
	}
	/**
	 * With alignTop an off-screen item is scrolled to the top of the view. Otherwise the view is
	 * placed so the item's bottom sits one pixel above the view's bottom, even when the item was
	 * above the view: item top 500, height 60 and view height 300 give a view top of 261.
	 */
	private void scrollToItem(int itemIndex, boolean alignTop) {
		Point p = itemLayout.getItemPosition(itemIndex);
		Point viewPos = scrollPane.getViewport().getViewPosition();
		Rectangle viewSize = scrollPane.getViewport().getViewRect();
		int viewT=viewPos.y;
		int viewB=viewPos.y+viewSize.height;
		if (alignTop) {
			if (p.y<viewT || p.y>viewB){
				ftpLayout.setViewScrollPos(scrollPane,p.x, p.y);
			}
		} else {
			if (p.y+itemLayout.itemHeight>viewB || p.y<viewT) {
				viewPos.y=p.y-viewSize.height+itemLayout.itemHeight+1;
				ftpLayout.setViewScrollPos(scrollPane, viewPos.x, viewPos.y);
			}
		}
	}
	
	
	/**
	 * The first call after a drag ends only records the start point and returns. Later calls use
	 * the current point as the opposite corner, rebuild the selection and repaint.
	 */
	public void setDragPt(Point pt, boolean ctrlOn, boolean shiftOn) {
		boolean shiftFlag=shiftOn;
		boolean ctrlFlag=ctrlOn;
		
		
		if (!dragActive){
			dragActive=true;
			dragStartPoint.setLocation(pt);
			return;
		}
		dragEndPoint.setLocation(pt);
		
		
		
		ViewIconsPanel panel = this;
		int startX=panel.dragStartPoint.x;
		// Normalizes the rectangle so it works in any drag direction; start (100,50) and end
		// (40,80) give origin (40,50), width 60 and height 30.
		if (panel.dragStartPoint.x>panel.dragEndPoint.x) {
			startX=panel.dragEndPoint.x;
		}
		int startY=panel.dragStartPoint.y;
		if (panel.dragStartPoint.y>panel.dragEndPoint.y) {
			startY=panel.dragEndPoint.y;
		}
		int dragWidth=Math.abs(panel.dragStartPoint.x-panel.dragEndPoint.x);
		int dragHeight=Math.abs(panel.dragStartPoint.y-panel.dragEndPoint.y);
		
		// ignore tiny drags
		if (dragWidth>=10 && dragHeight>=10) {
			// A plain drag replaces the selection, while CTRL or SHIFT drags add marks on top of
			// the existing selection.
			if (!ctrlFlag && !shiftFlag){
				panel.selectAllItems(false);
			}
			Rectangle dragRect = new Rectangle(startX, startY, dragWidth, dragHeight);
			for (int i=0; i<panel.folderItems.size(); i++){
				FolderVirtual fi = (FolderVirtual)panel.folderItems.get(i);
				Point pos = panel.itemLayout.getItemPosition(i);
				Rectangle itemRect;
				
				
				itemRect = new Rectangle(pos.x, pos.y, panel.itemLayout.itemWidth, panel.itemLayout.itemHeight);			
				if (dragRect.intersects(itemRect)) {
					// CTRL takes precedence over SHIFT; the marks are applied only by finishDrag,
					// so items leaving the rectangle lose their marks and keep their current
					// selected state.
					if (ctrlFlag) fi.setSelectedCTRL();
					else if (shiftFlag) fi.setSelectedSHIFT();
					else fi.setSelected(true);
				} else {
					fi.clearSelectedCTRL();
					fi.clearSelectedSHIFT();
					fi.setSelected(fi.isSelected());
				}
			}
		}
		updateUI();
	}
	
	
	/**
	 * Ceiling division of the item count by the column count; 10 items in 4 columns give 3 rows,
	 * and 0 columns give 0 rows.
	 */
	private int rowCountFor(int scrollbarWidth) {
		int columns = itemLayout.getColumnCount(scrollbarWidth);
		if (columns == 0) return 0;
		int rows = folderItems.size()/columns;
		if (columns * rows < folderItems.size())	{
			rows++;
		}
		return rows;
	}
	
	
	/**
	 * Table row numbers are used directly as item indices, so the table model and folderItems must
	 * list the items in the same order.
	 */
	public void selectItemsFromTable(InstanceTable table) {
		selectAllItems(false);
		int[] rows=table.getSelectedRows();
		if (rows.length < 1) return;
		for (int i=0; i<rows.length; i++){
			int row = rows[i];
			FolderVirtual fv=(FolderVirtual)folderItems.get(row);
			fv.setSelected(true);
		}
	}
	
	/**
	 * The item under the point becomes the only selected and focused item; a click on empty space
	 * changes nothing.
	 */
	public void selectItemAt(Point pt) {
		int itemIndex = itemLayout.getItemIndexAt(pt);
		if (itemIndex != -1){
			FolderVirtual selected = (FolderVirtual)folderItems.get(itemIndex);
			selectAllItems(false);
			setFocusedItem(itemIndex);
			selected.setSelected(true);
			updateUI();
		}
	}	
	
	
	@Override
	public void paint(Graphics g)	{
		Skin.prepareGraphics(g);
		super.paint(g);
		Color saveColor=g.getColor();
		
		itemLayout.paintRollover(g);
		g.getClipBounds();
		for (int i=0; i<folderItems.size(); i++){
			itemLayout.paintItem(g, i, paintFlag);
		}		
		ViewIconsPanel panel=this;
		if (panel.dragActive)	{
			int startX=panel.dragStartPoint.x;
			if (panel.dragStartPoint.x>panel.dragEndPoint.x) {
				startX=panel.dragEndPoint.x;
			}
			int startY=panel.dragStartPoint.y;
			if (panel.dragStartPoint.y>panel.dragEndPoint.y) {
				startY=panel.dragEndPoint.y;
			}
			int dragWidth=Math.abs(panel.dragStartPoint.x-panel.dragEndPoint.x);
			int dragHeight=Math.abs(panel.dragStartPoint.y-panel.dragEndPoint.y);
			if (dragWidth>0 && dragHeight>0){
				
				Graphics2D g2d = (Graphics2D)g;	
				g2d.setPaint(panel.selectionColor);
				g2d.fill(new Rectangle(startX, startY, dragWidth, dragHeight));
				
				g2d.setColor(panel.selectionBorderColor);
				g2d.drawRect(startX, startY, dragWidth, dragHeight);
			}
		}
		g.setColor(saveColor);
	}		
	
	
	// sorts by the header column under the mouse, ignoring clicks on the column edges
	void sortByHeaderClick(MouseEvent e) {
		if (!table.isEnabled()) return;
		int column = table.getColumnModel().getColumnIndexAtX(e.getX());
		if (column < 0) return;
		Rectangle headerRect = table.getTableHeader().getHeaderRect(column);
		// Column 0 loses 3 pixels only on its right edge, other columns 3 on each side; a header
		// at x=200 and width 100 then accepts clicks from 203 to 296.
		if (column == 0) {
			headerRect.width -= 3;
		} else {
			headerRect.grow(-3, 0);
		}
		if (headerRect.contains(e.getX(), e.getY())) {
			ftpLayout.sortItems(column);
		}
	}
	
	void setPaintFlag(boolean flag) {
		paintFlag = flag;
		updateUI();
	}
	
	void handleKeyPressed(KeyEvent e) {
		// SHIFT counts only when it is the sole modifier, and the select-all shortcut needs CTRL
		// or META alone.
		boolean shiftOn = e.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK;
		if (e.getKeyCode() == KeyEvent.VK_A && e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK
				|| e.getKeyCode() == KeyEvent.VK_A && e.getModifiersEx() == KeyEvent.META_DOWN_MASK) {
			selectAllItems(true);
			ftpLayout.setToolIconStatus();
			updateUI();
			return;
		}
		switch (e.getKeyCode()) {
			case KeyEvent.VK_ENTER: {
				int itemIndex = firstSelectedIndex();
				if (itemIndex != -1) {
					openItem((FolderVirtual)folderItems.get(itemIndex));
				}
				return;
			}
			// If the first visible item is already selected, the target jumps one page back: first
			// visible 12 and last 23 give 12-11-1=0, clamped at 0. Otherwise the target is the
			// first visible item.
			case KeyEvent.VK_PAGE_UP: {
				if (folderItems.size() >= 1) {
					int firstVisible = firstVisibleIndex();
					int lastVisible = lastVisibleIndex();
					int firstSelected = firstSelectedIndex();
					int lastSelected = lastSelectedIndex();
					FolderVirtual firstItem = (FolderVirtual)folderItems.get(firstVisible);
					int target;
					if (firstItem.isSelected()) {
						target = firstVisible - (lastVisible - firstVisible) - 1;
					} else {
						target = firstVisible;
					}
					if (target < 0) {
						target = 0;
					}
					FolderVirtual targetItem = (FolderVirtual)folderItems.get(target);
					if (!shiftOn) {
						selectAllItems(false);
						targetItem.setSelected(true);
					} else {
						// The target is selected before extendSelectionTo reads its anchor, so
						// when no earlier item is selected the anchor is the target itself and
						// each call selects from the target to the given index.
						targetItem.setSelected(true);
						boolean firstSelectedInView = firstSelected > firstVisible && firstSelected < lastVisible;
						boolean lastSelectedInView = lastSelected > firstVisible && lastSelected < lastVisible;
						if (firstSelectedInView) {
							extendSelectionTo(firstSelected);
						} else if (!lastSelectedInView && firstSelected < target) {
							selectAllItems(false);
							extendSelectionTo(firstSelected == -1 ? target : firstSelected);
							extendSelectionTo(firstVisible);
						} else {
							extendSelectionTo(lastSelected);
						}
					}
					setFocusedItem(target);
					scrollToItem(target, true);
					updateUI();
				}
				return;
			}
			case KeyEvent.VK_PAGE_DOWN: {
				if (folderItems.size() >= 1) {
					int firstVisible = firstVisibleIndex();
					int lastVisible = lastVisibleIndex();
					int firstSelected = firstSelectedIndex();
					int lastSelected = lastSelectedIndex();
					FolderVirtual lastItem = (FolderVirtual)folderItems.get(lastVisible);
					int target;
					// If the last visible item is already selected, the target moves one visible
					// span further: first 0 and last 11 give 22, clamped to the last index when
					// fewer items exist.
					if (lastItem.isSelected()) {
						target = lastVisible + (lastVisible - firstVisible);
					} else {
						target = lastVisible;
					}
					if (folderItems.size() <= target) {
						target = folderItems.size() - 1;
					}
					FolderVirtual targetItem = (FolderVirtual)folderItems.get(target);
					if (!shiftOn) {
						selectAllItems(false);
						targetItem.setSelected(true);
					} else {
						boolean firstSelectedInView = firstSelected > firstVisible && firstSelected < lastVisible;
						boolean lastSelectedInView = lastSelected > firstVisible && lastSelected < lastVisible;
						targetItem.setSelected(true);
						if (firstSelectedInView) {
							selectAllItems(false);
							extendSelectionTo(firstSelected);
							extendSelectionTo(target);
						} else if (lastSelectedInView) {
							selectAllItems(false);
							extendSelectionTo(lastSelected);
							extendSelectionTo(target);
						} else if (lastSelected < target) {
							extendSelectionTo(target);
						} else {
							selectAllItems(false);
							extendSelectionTo(lastVisible);
							extendSelectionTo(lastSelected);
						}
					}
					setFocusedItem(target);
					scrollToItem(target, false);
					updateUI();
				}
				return;
			}
			case KeyEvent.VK_END: {
				if (folderItems.size() >= 1) {
					int last = folderItems.size() - 1;
					FolderVirtual item = (FolderVirtual)folderItems.get(last);
					if (!shiftOn) {
						selectAllItems(false);
						item.setSelected(true);
					} else {
						int lastSelected = lastSelectedIndex();
						// Clearing followed by two extendSelectionTo calls selects exactly from
						// the previous last selection, or the end itself, through the last item.
						selectAllItems(false);
						extendSelectionTo(lastSelected == -1 ? last : lastSelected);
						extendSelectionTo(last);
						setFocusedItem(last);
					}
					setFocusedItem(last);
					scrollToItem(last, true);
					updateUI();
				}
				return;
			}
			case KeyEvent.VK_HOME: {
				if (folderItems.size() >= 1) {
					FolderVirtual item = (FolderVirtual)folderItems.get(0);
					if (!shiftOn) {
						selectAllItems(false);
						item.setSelected(true);
					} else {
						extendSelectionTo(0);
						setFocusedItem(0);
					}
					setFocusedItem(0);
					scrollToItem(0, true);
					updateUI();
				}
				return;
			}
			// LEFT and RIGHT move only within the current row, comparing item y positions, so at a
			// row's edge the key does nothing.
			case KeyEvent.VK_LEFT: {
				int focused = focusedIndex();
				if (focused == -1) {
					focused = focusIndexOrFirst();
				}
				if (focused != -1) {
					Point pos = itemLayout.getItemPosition(focused);
					if (focused != 0) {
						FolderVirtual item = (FolderVirtual)folderItems.get(focused - 1);
						if (itemLayout.getItemPosition(focused - 1).y == pos.y) {
							setFocusedItem(focused - 1);
							if (shiftOn) {
								extendSelectionTo(focused - 1);
							} else {
								selectAllItems(false);
							}
							item.setSelected(true);
							updateUI();
						}
					}
				}
				return;
			}
			case KeyEvent.VK_UP: {
				int focused = focusedIndex();
				if (focused == -1) {
					focused = focusIndexOrFirst();
				}
				if (focused != -1) {
					int lastSelected = lastSelectedIndex();
					int firstSelected = firstSelectedIndex();
					Point pos = itemLayout.getItemPosition(focused);
					// nearest item above in the same column
					for (int i = focused - 1; i >= 0; i--) {
						if (itemLayout.getItemPosition(i).x == pos.x) {
							FolderVirtual item = (FolderVirtual)folderItems.get(i);
							setFocusedItem(i);
							if (shiftOn) {
								// When the new index lies above the first selection, the second
								// call re-anchors on i, now first selected, and extends to the old
								// last selection.
								if (i >= firstSelected) {
									extendSelectionTo(i);
								} else {
									extendSelectionTo(i);
									extendSelectionTo(lastSelected);
								}
							} else {
								selectAllItems(false);
							}
							item.setSelected(true);
							scrollToItem(i, true);
							updateUI();
							return;
						}
					}
				}
				return;
			}
			case KeyEvent.VK_RIGHT: {
				int focused = focusedIndex();
				if (focused == -1) {
					focused = focusIndexOrFirst();
				}
				if (focused != -1) {
					Point pos = itemLayout.getItemPosition(focused);
					if (focused < folderItems.size() - 1) {
						FolderVirtual item = (FolderVirtual)folderItems.get(focused + 1);
						if (itemLayout.getItemPosition(focused + 1).y == pos.y) {
							setFocusedItem(focused + 1);
							if (shiftOn) {
								extendSelectionTo(focused + 1);
							} else {
								selectAllItems(false);
							}
							item.setSelected(true);
							updateUI();
						}
					}
				}
				return;
			}
			case KeyEvent.VK_DOWN: {
				int focused = focusedIndex();
				if (focused == -1) {
					focused = focusIndexOrFirst();
				}
				if (focused != -1) {
					int lastSelected = lastSelectedIndex();
					Point pos = itemLayout.getItemPosition(focused);
					// nearest item below in the same column
					for (int i = focused + 1; i < folderItems.size(); i++) {
						if (itemLayout.getItemPosition(i).x == pos.x) {
							FolderVirtual item = (FolderVirtual)folderItems.get(i);
							setFocusedItem(i);
							if (shiftOn) {
								// Moving below the last selection extends from the first selected
								// item; otherwise the selection is rebuilt from i through the old
								// last selection.
								if (i > lastSelected) {
									extendSelectionTo(i);
								} else {
									selectAllItems(false);
									extendSelectionTo(i);
									extendSelectionTo(lastSelected);
								}
							} else {
								selectAllItems(false);
							}
							item.setSelected(true);
							scrollToItem(i, false);
							updateUI();
							return;
						}
					}
				}
				return;
			}
			case KeyEvent.VK_F2:
				// The rename check is asked of viewFiles, and when it fails the key falls through
				// to the end with no effect.
				if (viewFiles.isSelectItemsOkForRename()) {
					doRenameSelectFolder();
					updateUI();
					return;
				}
				break;
			case KeyEvent.VK_DELETE:
				if (isSelectItemsOkForDelete()) {
					ftpLayout.doDeleteSelectFolder();
					return;
				}
				break;
			default: {
				// jump to the next item whose name starts with the typed character
				String prefix = String.valueOf(e.getKeyChar()).toLowerCase();
				int focused = focusedIndex();
				if (focused == -1) {
					focused = focusIndexOrFirst();
				}
				if (focused != -1) {
					FolderVirtual match = null;
					int matchIndex = -1;
					for (int i = focused + 1; i < folderItems.size(); i++) {
						FolderVirtual fv = (FolderVirtual)folderItems.get(i);
						if (fv.getVirtualName().toLowerCase().startsWith(prefix)) {
							match = fv;
							matchIndex = i;
							break;
						}
					}
					if (match == null) {
						for (int i = 0; i < focused; i++) {
							FolderVirtual fv = (FolderVirtual)folderItems.get(i);
							if (fv.getVirtualName().toLowerCase().startsWith(prefix)) {
								match = fv;
								matchIndex = i;
								break;
							}
						}
					}
					if (match != null) {
						setFocusedItem(matchIndex);
						selectAllItems(false);
						match.setSelected(true);
						scrollToItem(matchIndex, true);
						updateUI();
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Opens the client popup only when the panel is enabled and the event is the platform's popup
	 * trigger, and reports whether it did.
	 */
	boolean showPopupIfTriggered(MouseEvent e) {
		if (isEnabled() && e.isPopupTrigger()) {
			new ClientPopup(ftpLayout, ftpLayout.viewFiles, e);
			return true;
		}
		return false;
	}
	
	void handleMousePressed(MouseEvent e) {
		// Any button but the right one is a normal click, except CTRL-click on a Mac, which takes
		// the popup path below.
		if (e.getButton() != MouseEvent.BUTTON3 && (!SystemUtil.isMac() || (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == 0)) {
			int itemIndex = itemLayout.getItemIndexAt(e.getPoint());
			requestFocusInWindow();
			if (itemIndex == -1) {
				// A click on empty space without CTRL or SHIFT clears both selection and focus;
				// with a modifier held the selection is left as is.
				if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == 0 && (e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == 0) {
					selectAllItems(false);
					setFocusedItem(-1);
				}
				return;
			}
			FolderVirtual item = (FolderVirtual)folderItems.get(itemIndex);
			if (e.getButton() == MouseEvent.BUTTON1) {
				// The previous focus is captured before any change, and focus moves to the clicked
				// item only if some item was already focused.
				int focused = focusedIndex();
				if (focusedIndex() != -1) {
					setFocusedItem(itemIndex);
				}
				if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0) {
					item.setSelected(!item.isSelected());
				} else if ((e.getModifiersEx() & KeyEvent.META_DOWN_MASK) != 0) {
					item.setSelected(!item.isSelected());
				} else if ((e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0) {
					int firstSelected = firstSelectedIndex();
					int lastSelected = lastSelectedIndex();
					selectAllItems(false);
					// If the previously focused item was the last but not the first selected, the
					// range anchors on the first selected item; otherwise it anchors on the last
					// selected item, or on the clicked item when nothing was selected.
					if (firstSelected != focused && lastSelected == focused) {
						selectRange(itemIndex, firstSelected);
					} else {
						selectRange(itemIndex, lastSelected == -1 ? itemIndex : lastSelected);
					}
					setFocusedItem(itemIndex);
				} else {
					selectAllItems(false);
					item.setSelected(true);
				}
			} else if (e.getButton() == MouseEvent.BUTTON3) {
				setFocusedItem(itemIndex);
				item.setSelected(true);
			}
			ftpLayout.setToolIconStatus();
			return;
		}
		// popup click: keep an existing selection under the mouse
		int itemIndex = itemLayout.getItemIndexAt(e.getPoint());
		if (itemIndex == -1) {
			selectAllItems(false);
			return;
		}
		FolderVirtual item = (FolderVirtual)folderItems.get(itemIndex);
		// A right-click on an already selected item keeps the whole selection so the popup acts on
		// all of it; an unselected item becomes the only selection.
		if (!item.isSelected()) {
			selectAllItems(false);
			setFocusedItem(itemIndex);
			item.setSelected(true);
		}
		ftpLayout.setToolIconStatus();
	}
	
	void openItemAt(MouseEvent e) {
		int itemIndex = itemLayout.getItemIndexAt(e.getPoint());
		if (itemIndex != -1) {
			openItem((FolderVirtual)folderItems.get(itemIndex));
		}
	}
	
	// applies the CTRL/SHIFT marks collected while dragging
	void finishDrag() {
		// Ends the drag before applying marks: CTRL marks toggle the item's selection and SHIFT
		// marks select it, with CTRL checked first.
		dragActive = false;
		for (int i=0; i<folderItems.size(); i++){
			FolderVirtual fv = (FolderVirtual)folderItems.get(i);
			if (fv.isSelectedCTRL()) {
				fv.clearSelectedCTRL();
				fv.setSelected(!fv.isSelected());
			} else if (fv.isSelectedSHIFT()) {
				fv.clearSelectedSHIFT();
				fv.setSelected(true);
			}
		}
	}
	
}
