/*
 * Selects the whole text of the name editor's field when it gains focus; on focus loss it clears
 * that selection and ends editing through stopCellEditing, so clicking away keeps the typed name.
 */
package qnext.external.services.file.qclient.viewList;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class CellEditorFocusListener implements FocusListener 
{	
	private VirtualNameCellEditor editor;

	CellEditorFocusListener(VirtualNameCellEditor editor) 
	{
		this.editor = editor;
	}

	public final void focusGained(FocusEvent event) 
	{
		editor.textField.selectAll();
	}

	public final void focusLost(FocusEvent event) 
	{
		editor.textField.select(0,0);
		editor.stopCellEditing();
	}
}
