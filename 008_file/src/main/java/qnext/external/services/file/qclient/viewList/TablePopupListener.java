/*
 * Builds the file list's context menu on a popup-trigger mouse event. On press, it first adjusts
 * the table selection to the row under the pointer. Press and release are both checked because AWT
 * reports the popup trigger on press on some platforms and on release on others. Nothing happens
 * while the table is disabled.
 */
package qnext.external.services.file.qclient.viewList;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import qnext.external.services.file.qclient.ClientPopup;
import qnext.external.services.file.com.SystemUtil;

final class TablePopupListener extends MouseAdapter 
{	
	private ViewListPanel panel;
	
	TablePopupListener(ViewListPanel panel) 
	{
		super();
		this.panel = panel;
	}

	@Override
	public final void mouseClicked(MouseEvent e) 
	{
		
	}
	
	@Override
	public final void mousePressed(MouseEvent e) 
	{	
		if(!this.panel.table.isEnabled())
			return;
		
		if (e.isPopupTrigger()) 
		{				
			Point p = e.getPoint();
			int row = this.panel.table.rowAtPoint(p);
			if (row >= 0) 
			{
				// Shift alone keeps any existing selection as it is. With no selection, the row is
				// handled as in the plain case below.
				if (e.getModifiersEx() == InputEvent.SHIFT_DOWN_MASK)
				{
					int select = -1;
					int[] viewIndices = panel.table.getSelectedRows();
					if(viewIndices.length >= 1)
					{
						select = viewIndices[0];
					}

					// with an existing selection only the tool icons are refreshed below
					if (select == -1) 
					{
						// On Mac, Ctrl makes the row the only selection unless it is already
						// selected, and Meta adds the row to the selection.
						if (SystemUtil.isMac())
						{
							if((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0)
							{		
								if(!panel.isRowSelected(row))
								{
									panel.table.clearSelection();
									panel.table.addRowSelectionInterval(row, row);	
								}							
							}
							if((e.getModifiersEx() & InputEvent.META_DOWN_MASK) != 0)
							{		
									panel.table.addRowSelectionInterval(row, row);	
							}							
						} 
						else 
						{
							// On other platforms, the row is added to the selection unless Ctrl
							// alone is held.
							if (e.getModifiersEx() != InputEvent.CTRL_DOWN_MASK) 
							{
								panel.table.addRowSelectionInterval(row, row);
							}
						}
					}
					
				} 
				else 
				{
					// These are the same rules as in the Shift case with no selection.
					if (SystemUtil.isMac()) {
						if((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0)
						{		
							if(!panel.isRowSelected(row))
							{
								panel.table.clearSelection();
								panel.table.addRowSelectionInterval(row, row);	
							}							
						}
						if((e.getModifiersEx() & InputEvent.META_DOWN_MASK) != 0)
						{		
								panel.table.addRowSelectionInterval(row, row);	
						}							
					} else {
						if (e.getModifiersEx() != InputEvent.CTRL_DOWN_MASK) 
						{
							panel.table.addRowSelectionInterval(row, row);
						}
					}
				}
			}
			
			// Tool icons are refreshed before the popup is built, even when the pointer is over no
			// row. The ClientPopup instance is not kept.
			panel.ftpLayout.setToolIconStatus();
			ClientPopup popup = new ClientPopup(panel.ftpLayout, panel.viewFiles, e);
		}
	}

	@Override
	public final void mouseReleased(MouseEvent e) 
	{		
		if(!this.panel.table.isEnabled())
			return;

		if (e.isPopupTrigger()) 
		{											
			// On release the selection is left unchanged and only the popup is built.
			ClientPopup popup = new ClientPopup(panel.ftpLayout, panel.viewFiles ,e);
		}
	}
}
