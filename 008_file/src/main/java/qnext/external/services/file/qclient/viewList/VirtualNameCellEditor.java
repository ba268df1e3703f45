package qnext.external.services.file.qclient.viewList;

import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FolderVirtual;

/**
 * Editor for folder names. The rename is committed inside getCellEditorValue, not by the table
 * model.
 */
final class VirtualNameCellEditor extends AbstractCellEditor implements ActionListener, TableCellEditor {
	private ViewListPanel viewListPanel = null;
	InstanceTextField textField;
	private Vector virtuals = null;
	/**
	 * Row being edited. It is set by getTableCellEditorComponent and read back in
	 * getCellEditorValue, and it indexes virtuals, so virtuals must match the table rows.
	 */
	private int nRow;
	
	public VirtualNameCellEditor(Skin skin, ViewListPanel viewListPanel, Vector virtuals) {
		this.viewListPanel = viewListPanel;
		this.virtuals = virtuals;
		textField = skin.utility.createTemplateTextField();
		textField.addFocusListener(new CellEditorFocusListener(this));
		textField.addKeyListener(new CellEditorKeyListener(this));
	}
	// Update array list
	public final void setVirtuals(Vector virtuals) {this.virtuals = virtuals;}
	// Empty method (required to implement ActionListener)
	public final void actionPerformed(ActionEvent e) {}
	// Get cell value
	public final Object getCellEditorValue() {
		String originalName = textField.getText().trim();
		// A name is accepted only if it is non-empty after trimming, legal, unique in the opened
		// folder and does not start with '.'. Otherwise the folder keeps its old name.
		if (originalName.length() > 0 && FileSupport.isLegalFileName(originalName) && viewListPanel.ftpLayout.openedFolder.isNameUniq(originalName) && !originalName.startsWith(".")) {
			FolderVirtual fdv = (FolderVirtual) virtuals.get(nRow);
			// Set new name
			fdv.setVirtualName(originalName);
			// Rename selected file in system database
			String source = fdv.getPathSystem();
			// source is read before setPathSystem replaces it, so the server receives both the old
			// and the new path.
			source = FileSupport.normalize(source);
			String target = FileSupport.deleteLastSlash(FileSupport.stripPath(source)) + "/" + originalName;
			fdv.setPathSystem(target);
			viewListPanel.serverRenameFolder(source, target);
		}
		// Select the whole text of the editor
		textField.selectAll();
		// The editor component is returned in every case, not the name string.
		return textField;
	}
	// Allow edit cell
	@Override
	public final boolean isCellEditable(EventObject eventObject) {
		// Mouse events never start editing, while keyboard and programmatic (null) requests do.
		if (eventObject instanceof MouseEvent) return false;
		if (eventObject == null) return true;
		return true;
	}
	// Get cell by row number
	public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		nRow = row;
		// Get folder object by row number
		FolderVirtual fdv = (FolderVirtual) virtuals.get(row);
		// Returning null refuses editing for folders that cannot be uploaded to.
		if (!fdv.isCanUpload()) return null;
		// Can't rename root item - own folder
		if (viewListPanel.isRootFolder(fdv)) return null;
		// Set focus on cell editor
		textField.requestFocusInWindow();
		textField.setText(fdv.getVirtualName());
		return textField;
	}
}
