/*
 * Builds a skinned menu of the five view modes, shows it at once under a button with the current
 * mode's item checked, and switches the view when an item is chosen. Each item carries its mode
 * constant as its menu ID. actionPerformed reads that ID back through the skin menu and passes it
 * to setViewType, so the IDs and the view constants must stay equal.
 */
package qnext.external.services.file.qclient;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

import qnext.external.services.file.FTPLayout;
import qnext.services.api.SkinAPI;

public class ViewPopup implements ActionListener {

	private final ViewFiles viewFiles;
	private final SkinAPI skinApi;

	public ViewPopup(ViewFiles viewFiles, FTPLayout layout, InstanceButton button) {
		this.viewFiles = viewFiles;
		this.skinApi = layout.api.skin;
		SkinPopupMenu popupMenu=new SkinPopupMenu();
		skinApi.getSkin().skinMenu.initializePopup(popupMenu);
		int viewType=viewFiles.getViewType();
		this.createMenuItem(popupMenu, "qnservice.MenuItem.ftp.viewLargeIcons", ViewFiles.VIEW_ICONS_LARGE).setState(viewType==ViewFiles.VIEW_ICONS_LARGE);
		this.createMenuItem(popupMenu, "qnservice.MenuItem.ftp.viewSmallIcons", ViewFiles.VIEW_ICONS_SMALL).setState(viewType==ViewFiles.VIEW_ICONS_SMALL);
		this.createMenuItem(popupMenu, "qnservice.MenuItem.ftp.viewList", ViewFiles.VIEW_LIST).setState(viewType==ViewFiles.VIEW_LIST);
		this.createMenuItem(popupMenu, "qnservice.MenuItem.ftp.viewDetails", ViewFiles.VIEW_DETAILS).setState(viewType==ViewFiles.VIEW_DETAILS);
		this.createMenuItem(popupMenu, "qnservice.MenuItem.ftp.viewTiles", ViewFiles.VIEW_TILES).setState(viewType==ViewFiles.VIEW_TILES);
		// The menu opens at the button's left edge, one button height down, so it hangs just below
		// the button.
		popupMenu.show(button, 0, button.getHeight());
	}
	private InstanceMenuItem createMenuItem(JComponent skinComponent, String menuKey, int menuID) {
		return skinApi.getSkin().skinMenu.constructMenuItem(menuKey, "Menu Item", this, skinComponent, menuID);
	}
	public void actionPerformed(ActionEvent actionEvent) {
		InstanceMenuItem menuItem=(InstanceMenuItem)actionEvent.getSource();
		int menuItemID=skinApi.getSkin().skinMenu.getMenuItemID(menuItem);
		// No comparison with the current mode is made here; picking the mode already shown only
		// refreshes the toolbar icon and the view.
		viewFiles.setViewType(menuItemID);
	}

}
