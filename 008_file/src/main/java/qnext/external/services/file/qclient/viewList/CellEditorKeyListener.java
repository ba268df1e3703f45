/*
 * Lets Enter commit the name being edited in VirtualNameCellEditor by calling its stopCellEditing;
 * every other key, and every typed or released event, is ignored here.
 */
package qnext.external.services.file.qclient.viewList;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class CellEditorKeyListener implements KeyListener 
{	
	private VirtualNameCellEditor editor;
	
	CellEditorKeyListener(VirtualNameCellEditor editor) 
	{
		this.editor = editor;
	}
	
	public final void keyTyped(KeyEvent event) 
	{	
	}
	
	public final void keyReleased(KeyEvent event) 
	{	
	}
	
	public final void keyPressed(KeyEvent event) 
	{
		if (event.getKeyCode() != KeyEvent.VK_ENTER) 
		{
			return;
		}
		
		editor.stopCellEditing();
	}

}
