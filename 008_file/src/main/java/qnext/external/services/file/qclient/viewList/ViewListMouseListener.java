/*
 * Clears the table selection on any click or press it receives and then refreshes the toolbar
 * icons. It opens the context popup on a press or release that is the platform's popup trigger.
 * Every handler returns at once while the table is disabled.
 */
package qnext.external.services.file.qclient.viewList;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import qnext.external.services.file.qclient.ClientPopup;

final class ViewListMouseListener extends MouseAdapter {
	private ViewListPanel viewListPanel = null;
	ViewListMouseListener(ViewListPanel viewListPanel) {
		this.viewListPanel = viewListPanel;
	}
	@Override
	public final void mouseClicked(MouseEvent mouseEvent) {
		if (!viewListPanel.table.isEnabled()) return;
		viewListPanel.table.clearSelection();
		viewListPanel.ftpLayout.setToolIconStatus();
	}
	@Override
	public final void mousePressed(MouseEvent mouseEvent) {
		if (!viewListPanel.table.isEnabled()) return;
		viewListPanel.table.clearSelection();
		viewListPanel.ftpLayout.setToolIconStatus();
		if (mouseEvent.isPopupTrigger()) new ClientPopup(viewListPanel.ftpLayout, viewListPanel.viewFiles, mouseEvent);
	}
	// Show popup menu
	@Override
	public final void mouseReleased(MouseEvent mouseEvent) {
		if (!viewListPanel.table.isEnabled()) return;
		// A release only checks for the popup trigger, since the selection was already cleared on
		// the press.
		if (mouseEvent.isPopupTrigger()) new ClientPopup(viewListPanel.ftpLayout, viewListPanel.viewFiles, mouseEvent);
	}
}
