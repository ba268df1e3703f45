/*
 * Handles keys in the file table. Ctrl+A selects every row, Enter opens the first selected item,
 * and Delete asks ftpLayout to delete when the panel allows it. Any other key moves the selection
 * to the next item whose name starts with the typed character.
 */
package qnext.external.services.file.qclient.viewList;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import qnext.external.services.file.com.FolderVirtual;

final class TableKeyListener implements KeyListener 
{	
	private ViewListPanel panel;

	TableKeyListener(ViewListPanel panel) 
	{
		this.panel = panel;
	}
	
	public final void keyTyped(KeyEvent event) 
	{
	}
	
	public final void keyReleased(KeyEvent event) 
	{
	}
	
	public final void keyPressed(KeyEvent event) 
	{ 		
		// The mask is compared for equality, so only Ctrl on its own counts; Ctrl+Shift+A reaches
		// the type-ahead search instead.
		boolean ctrl = (event.getModifiersEx() == java.awt.event.KeyEvent.CTRL_DOWN_MASK);
		if (event.getKeyCode() == KeyEvent.VK_A && ctrl) 
		{
			if (panel.table.getRowCount() > 0)
				panel.table.addRowSelectionInterval(0, panel.table.getRowCount() - 1);		    
			panel.ftpLayout.setToolIconStatus();
			return;
		}
		
		switch(event.getKeyCode())
		{
		case KeyEvent.VK_ENTER:
			panel.openSelectedItem();	
			break;
			
		case KeyEvent.VK_DELETE:
			if (panel.isSelectItemsOkForDelete()) 
			{
    			 panel.ftpLayout.doDeleteSelectFolder();
    		}
			break;

		default:
			
			char ch = event.getKeyChar();
			String needed = String.valueOf(ch).toLowerCase();
			
			int start = -1;			
			int[] rows = panel.table.getSelectedRows();
			if(rows.length > 0)
			{
				start = rows[0];
			}
			int start2  = -1;
			FolderVirtual rf = null;
			
			// The case-insensitive search starts just after the first selected row, or at row 0
			// when nothing is selected, and then wraps to the top. With apple, avocado, banana and
			// row 1 selected, typing a finds nothing after row 1 and wraps to row 0.
			for(int i = start + 1; i < panel.currentItems.size(); i++)
			{
				FolderVirtual ff = (FolderVirtual)panel.currentItems.get(i);
				
				String name = ff.getVirtualName().toLowerCase();
				
				if(name.startsWith(needed))
				{	
					rf = ff;
					start2 = i;
					break;
				}								
			}
			if(rf == null)
			{
				for(int i = 0; i < panel.currentItems.size(); i++)
				{
					FolderVirtual ff = (FolderVirtual)panel.currentItems.get(i);
					
					String name = ff.getVirtualName().toLowerCase();
					
					if(name.startsWith(needed))
					{	
						rf = ff;
						start2 = i;
						break;
					}								
				}
			}
			
			
			// The match also becomes the only item with its selected flag set, so the flags agree
			// with the table selection, and its row is scrolled into view.
			if(rf != null)
			{
				panel.setAllUnselected(false);
				rf.setSelected(true);
				panel.table.clearSelection();
				panel.table.addRowSelectionInterval(start2, start2);
				panel.table.scrollRectToVisible(panel.table.getCellRect(start2, 0, true));
				panel. table.updateUI();
			}
		}		
	}
}
