/*
 * Applies the base styling, then replaces the label text with the SizeCell's formatted size, which
 * is blank for -1.
 */
package qnext.external.services.common.gui.table.renderer;

import java.awt.Component;

import javax.swing.JTable;

import qnext.external.services.common.gui.table.model.SizeCell;

public class SizeCellRenderer extends BaseCellRenderer {

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		if ((value != null) && (value instanceof SizeCell)) {
			setText(((SizeCell) value).toString());
		}

		return this;
	}
	
}
