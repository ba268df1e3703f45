/*
 * Renders an IconTextCell as its text beside an icon, on top of the base styling. The icon is
 * taken from the table's IconTableModel at the cell's index.
 */
package qnext.external.services.common.gui.table.renderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

import qnext.external.services.common.gui.table.model.IconTableModel;
import qnext.external.services.common.gui.table.model.IconTextCell;

public class IconTextCellRenderer extends BaseCellRenderer {

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// The model cast runs before the value check, so any table using this renderer must have
		// an IconTableModel.
		IconTableModel model = (IconTableModel) table.getModel();

		if (value!=null && (value instanceof IconTextCell)){
			IconTextCell iconTextCell = (IconTextCell) value;

			String text = iconTextCell.getText();
			if (text!=null){
				setText(text);
			}else{
				setText(" ");
			}

			Icon icon = model.getIcon(iconTextCell.getIndex());
			// A null icon clears the label's icon.
			if (icon!=null){
				setIcon(icon);
			}else{
				setIcon(null);
			}
		}

		return this;
	}
}
