/*
 * Routes file-browser actions to one of two views of the same folder: a table, used only in the
 * details mode, and an icons panel, used for the other four modes. Nearly every public method
 * checks isTableView and forwards to the list panel or the icons panel. The mode is held in a
 * static field, so every instance shares it. setViewType syncs the selection when switching into
 * or out of details, swaps the toolbar icon and shows the matching view. Both panels must be built
 * through createListPanel and createIconPanel before any forwarding call.
 */
package qnext.external.services.file.qclient;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.Skin;

import java.awt.Point;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import qnext.external.services.file.FTPLayout;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.com.IconStrip;
import qnext.external.services.file.com.MessageRunnable;
import qnext.external.services.file.qclient.viewIcons.ViewIconsPanel;
import qnext.external.services.file.qclient.viewList.RemoteTableModel;
import qnext.external.services.file.qclient.viewList.ViewListPanel;
import qnext.services.api.ClientAPI;

public class ViewFiles {

	public static final int VIEW_ICONS_LARGE=0;
	public static final int VIEW_ICONS_SMALL=1;
	public static final int VIEW_LIST=2;
	public static final int VIEW_DETAILS=3;
	public static final int VIEW_TILES=4;
	/**
	 * Built once, on the first setViewType call, by cutting the skin's strip image into five
	 * icons, one per mode constant, so it is indexed directly by view type.
	 */
	private Icon[] toolbarIcons=null;

	/**
	 * Static, so a mode change made in one instance is seen by all; it starts in tiles mode.
	 */
	public static int viewType=VIEW_TILES;

	ViewIconsPanel iconsPanel=null;
	private ViewListPanel listPanel=null;
	private final ClientAPI clientApi;
	private final Skin skin;
	private final FTPLayout layout;
	private InstanceTable tableView=null;
	private InstanceTable iconTable=null;
	private final FolderVirtual currentFolder;

	public ViewFiles(ClientAPI clientApi, FTPLayout layout, FolderVirtual currentFolder, InstanceTable tableView, InstanceTable iconTable) {
		this.clientApi = clientApi;
		this.skin = clientApi.skin.getSkin();
		this.layout = layout;
		this.currentFolder = currentFolder;
		this.tableView = tableView;
		this.iconTable = iconTable;
	}
	/**
	 * In icons mode this also re-enables the layout's list table and icon panel, not just the
	 * icons view.
	 */
	public void updateViewGUI() {
		if(isTableView()) {
			tableView.setEnabled(true);
			tableView.updateUI();
		}
		else {
			layout.listTable.setEnabled(true);
			layout.listTable.updateUI();
			iconsPanel.setEnabled(true);
			iconsPanel.setFocusable(true);
			layout.panelIcons.setEnabled(true);
			layout.panelIcons.setFocusable(true);
			layout.panelIcons.updateUI();
		}
	}
	public void setViewFolderList(FolderVirtual currFolder) {
		listPanel.setViewFolderList(currFolder);
		iconsPanel.setViewFolderList(currFolder);
	}
	public void createListPanel(RemoteTableModel tableModel, InstancePanel remotePanel, MessageRunnable messageMethod) {
		listPanel = new ViewListPanel(currentFolder, this, skin, layout, tableView, tableModel, remotePanel, messageMethod);
	}
	public void createIconPanel(RemoteTableModel tableModel, InstancePanel remotePanel, MessageRunnable messageMethod) {
		iconsPanel = new ViewIconsPanel(clientApi, this, layout, remotePanel, currentFolder, iconTable.getFont(), iconTable, tableModel, messageMethod);
		iconsPanel.requestFocusInWindow();
	}

	public int getSelectedItemsCount() {
		// The -1 is overwritten on both branches; in table view the count is the number of
		// selected row indices.
		int selectedItemsCount=-1;
		if(isTableView()) {
			selectedItemsCount=tableView.getSelectedRows().length;
		}
		else {
			selectedItemsCount=iconsPanel.getSelectedItemsCount();
		}
		return selectedItemsCount;
	}
	public boolean isSearchFolderSelected(FolderVirtual currentFolder) {
		boolean isSelected=false;
		if(isTableView()) {
			isSelected=listPanel.isSearchFolderSelected(currentFolder.getChildList());
		}
		else {
			isSelected=iconsPanel.isSearchFolderSelected(currentFolder.getChildList());
		}
		return isSelected;
	}
	public void broadcastSearchList(Vector currentChildList) {
		if(isTableView()) {
			listPanel.broadcastSearchList(currentChildList);
		}
		else {
			iconsPanel.broadcastSearchList(currentChildList);
		}
	}
	public void clearEditingName() {
		if(isTableView()) {
			if(tableView.getCellEditor() != null) {
				tableView.getCellEditor().stopCellEditing();
			}
		}
		else {
			iconsPanel.stopNameEditing();
		}
	}
	public void clearSelection() {
		if(isTableView()) {
			tableView.clearSelection();
		}
		else {
			iconsPanel.selectAllItems(false);
		}
	}
	/**
	 * The table has no separate focus reset, so it clears its selection; the icons panel takes -1
	 * as no focused item.
	 */
	public void clearFocused() {
		if(isTableView()) {
			tableView.clearSelection();
		}
		else {
			iconsPanel.setFocusedItem(-1);
		}
	}
	public void startDownloadFiles() {
		if(isTableView()) {
			listPanel.startDownloadFiles();
		}
		else {
			iconsPanel.startDownloadFiles();
		}
	}

	/**
	 * Exactly one view is left visible, and afterwards the layout's tool icon state is refreshed
	 * for that view.
	 */
	public void showRemoteView() {
		if(isTableView()) {
			iconsPanel.setVisibleStatus(false);
			listPanel.setVisible(true);
			tableView.updateUI();
		}
		else {
			listPanel.setVisible(false);
			iconsPanel.setVisibleStatus(true);
			iconsPanel.requestFocusInWindow();
			iconsPanel.updateUI();
		}
		layout.setToolIconStatus();
	}

	public boolean isCanCreateNewFolder() {
		boolean  canCreateFolder=false;
		if (isTableView()) {
			canCreateFolder=listPanel.isCanCreateNewFolder();
		}
		else {
			canCreateFolder=iconsPanel.isCanCreateNewFolder();
		}
		return canCreateFolder;
	}

	public boolean isSelectItemsOkForDelete() {
		boolean selCount;
		if(isTableView()) {
			selCount=listPanel.isSelectItemsOkForDelete();
		}
		else {
			selCount=iconsPanel.isSelectItemsOkForDelete();
		}
		return selCount;
	}
	public boolean isSelectItemsOkForRename() {
		boolean selCount;
		if(isTableView()) {
			selCount=listPanel.isSelectItemsOkForRename();
		}
		else {
			selCount=iconsPanel.isSelectItemsOkForRename();
		}
		return selCount;
	}
	public boolean isSelectItemsOkForDownload() {
		boolean selectCount;
		if(isTableView()) {
			selectCount = listPanel.isSelectItemsOkForDownload();
		}
		else {
			selectCount=iconsPanel.isSelectItemsOkForDownload();
		}
		return selectCount;
	}

	/**
	 * The two overloads are chosen by drop target, not by mode: a row index always goes to the
	 * list panel and a point always goes to the icons panel.
	 */
	public boolean isSelectItemOkForUpload(int dropRow) {
		return listPanel.isSelectItemOkForUpload(dropRow);
	}
	public boolean isSelectItemOkForUpload(Point dropLoc) {
		return iconsPanel.isSelectItemOkForUpload(dropLoc);
	}
	public String getUploadPath() {
		String uploadPath=null;
		if(isTableView()) {
			uploadPath=listPanel.getUploadPath();
		}
		else {
			uploadPath=iconsPanel.getUploadPath();
		}
		return uploadPath;
	}

	public void doCreateNewFolder() {
		if (isTableView()) {
			listPanel.doCreateNewFolder();
		} else {
			iconsPanel.doCreateNewFolder();
		}
	}

	public void doAutoEditNewFolder() {
		if (isTableView()) {
			listPanel.doAutoEditNewFolder();
		} else {
			iconsPanel.doAutoEditNewFolder();
		}
	}
	public void doRenameSelectFolder() {
		if(isTableView()) {
			listPanel.doRenameSelectFolder();
		}
		else {
			iconsPanel.doRenameSelectFolder();
		}
	}
	public void doDeleteSelectFolder() {
		if(isTableView()) {
			listPanel.doDeleteSelectFolder();
		}
		else {
			iconsPanel.doDeleteSelectFolder();
		}
	}

	public int getViewType() {
		return viewType;
	}
	/**
	 * Only VIEW_DETAILS counts as table view; large icons, small icons, list and tiles all use the
	 * icons panel.
	 */
	public boolean isTableView() {
		boolean isTable = false;
		if (viewType == ViewFiles.VIEW_DETAILS) {
			isTable = true;
		} else {
			isTable = false;
		}
		return isTable;
	}
	public void toggleViewType() {
		// Cycles through the five modes in constant order and wraps after tiles: from VIEW_TILES
		// (4), 4+1=5 exceeds 4 and becomes VIEW_ICONS_LARGE (0).
		int newViewType=viewType+1;
		if(newViewType>ViewFiles.VIEW_TILES) { newViewType=ViewFiles.VIEW_ICONS_LARGE; };
		this.setViewType(newViewType);
		showRemoteView();
	}
	public void setViewType(int newViewType) {
		int oldViewType = viewType;
		// Only a change into or out of details touches the other view. The view about to be shown
		// is updated from the one being left, and this happens before viewType changes. A switch
		// between two icon modes skips both steps because the same panel stays in use.
		if (oldViewType != newViewType) {
			if (oldViewType == ViewFiles.VIEW_DETAILS) {
				iconsPanel.selectItemsFromTable(tableView);
			}
			if (newViewType == ViewFiles.VIEW_DETAILS) {
				listPanel.selectRowsFromList();
			}
		}
		viewType = newViewType;
		if (toolbarIcons == null) {
			IconStrip iconStrip = new IconStrip();
			final int numIcons = 5;
			toolbarIcons = new Icon[numIcons];
			ImageIcon stripIcon = skin.findImage("FTCLNT.Image.ToolViewStrip");
			for (int index = 0; index < numIcons; index++) {
				toolbarIcons[index] = iconStrip.getStripIcon(stripIcon, index, numIcons);
			}
		}
		// newViewType must be 0 to 4 because it indexes the five-icon array; the view is shown
		// again even if the mode did not change.
		layout.setViewIcon(toolbarIcons[newViewType]);
		showRemoteView();
	}

	public void setListSortedColumn(int column, boolean ascending) {
		if (isTableView()) {
			listPanel.setSortedColumn(column,ascending);
		}
		else {
			iconsPanel.setSortedColumn(column,ascending);
		}
	}
}
