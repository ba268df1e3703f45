/*
 * Sorts the file list when a column header is clicked, and keeps the same items selected while
 * their rows move.
 */
package qnext.external.services.file.qclient.viewList;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumnModel;

final class HeaderClickListener extends MouseAdapter 
{	
	private ViewListPanel panel;
	
	HeaderClickListener(ViewListPanel panel) 
	{
		super();
		this.panel = panel;
	}

	@Override
	public final void mouseReleased(MouseEvent e) 
	{
		if(!this.panel.table.isEnabled())
			return;

		TableColumnModel columnModel = panel.table.getColumnModel();
		int viewColumn = columnModel.getColumnIndexAtX(e.getX());
		if(viewColumn < 0)
			return; 
		
		Rectangle rect = panel.table.getTableHeader().getHeaderRect(viewColumn);
		// The hit area loses 3 pixels at the right edge of column 0 and at both edges of the other
		// columns, so a release near a column border does not sort.
		if (viewColumn == 0) {
			rect.width -= 3;
		} else {
			rect.grow(-3, 0);
		}
		if (!rect.contains(e.getX(), e.getY())) {
			return;
		}
		// Saves the selection into the items' flags before sorting and rebuilds it afterwards,
		// because sortItems moves items to new rows.
		panel.selectListFromRows();
		panel.table.clearSelection();
		panel.ftpLayout.sortItems(viewColumn);
		panel.selectRowsFromList();
	    panel.ftpLayout.setToolIconStatus();		
	}
}
