/*
 * Handles presses and releases on the view list's table, and does nothing while the table is
 * disabled. A press first goes to the panel's shutdownFolderFunction. A release asks the click
 * handler for the click count, opens the item on a double click and otherwise syncs the selection
 * from the rows.
 */
package qnext.external.services.file.qclient.viewList;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import qnext.external.services.file.qclient.ClientPopup;

final class ViewListMouseHandler extends MouseAdapter {
	private ViewListPanel viewListPanel = null;
	ViewListMouseHandler(ViewListPanel viewListPanel) {
		this.viewListPanel = viewListPanel;
	}
	@Override
	public final void mousePressed(MouseEvent mouseEvent) {
		if (!viewListPanel.table.isEnabled()) return;
		viewListPanel.shutdownFolderFunction(mouseEvent);
		// Checked on both press and release because platforms differ on which of the two events
		// reports the popup trigger.
		if (mouseEvent.isPopupTrigger()) new ClientPopup(viewListPanel.ftpLayout, viewListPanel.viewFiles, mouseEvent);
	}
	@Override
	public final void mouseReleased(MouseEvent mouseEvent) {
		if (!viewListPanel.table.isEnabled()) return;
		int clickEvent = viewListPanel.clickHandler.mouseClickEvent(mouseEvent);
		// 2 means a double click
		if (clickEvent == 2) viewListPanel.openSelectedItem();
		else viewListPanel.selectListFromRows();
		// Runs after either branch so the toolbar icons match the selection just made or opened.
		viewListPanel.ftpLayout.setToolIconStatus();
		if (mouseEvent.isPopupTrigger()) new ClientPopup(viewListPanel.ftpLayout, viewListPanel.viewFiles, mouseEvent);
	}
}
