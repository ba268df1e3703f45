/*
 * Base renderer for the cell classes. DefaultTableCellRenderer first sets the value's text. The
 * label is then restyled from the skin's cell attributes, which sets borders, odd-row stripes,
 * selection colours and the container-focused row. Last, any alignment an AlignedCell value asks
 * for is applied. Subclasses call this first and then change the text or icon. For unselected
 * cells the table must be an InstanceTable, because applyStyle casts it to read the
 * container-focused row.
 */
package qnext.external.services.common.gui.table.renderer;

import com.zalrelix.skin.ComponentAttributes;
import com.zalrelix.skin.InstanceTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

import qnext.external.services.common.gui.border.SkinBorderFactory;
import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.common.gui.skin.SkinColors;
import qnext.external.services.common.gui.table.model.AlignedCell;

public class BaseCellRenderer extends DefaultTableCellRenderer{

	/**
	 * Read once for each renderer from UIManager; if the key is absent this is null and no row
	 * gets a stripe.
	 */
	private Color alternateColor = UIManager.getColor("Service.Color.List.Alternate");
	public static boolean enabled = true;

	static final boolean alwaysTrue = true;
	static final Border plainBorder = SkinBorderFactory.createDefaultEmptyBorder();
	/**
	 * Picked by column position for the lead row while the table owns focus: one for the first
	 * column, one for the last and one for the columns between.
	 */
	static final Border firstColumnBorder = SkinBorderFactory.createRightOpenBorder();
	static final Border middleBorder = SkinBorderFactory.createBothOpenBorder();
	static final Border lastColumnBorder = SkinBorderFactory.createLeftOpenBorder();

	/**
	 * The same column split, used for the container-focused row when the lead-row focus borders do
	 * not apply.
	 */
	static final Border focusedFirstBorder = SkinBorderFactory.createRightOpenDefaultBorder();
	static final Border focusedMiddleBorder = SkinBorderFactory.createBothOpenDefaultBorder();
	static final Border focusedLastBorder = SkinBorderFactory.createLeftOpenDefaultBorder();

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column){
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,	row, column);

		int leadIndex = table.getSelectionModel().getLeadSelectionIndex();
		// Swing's hasFocus is replaced by a row test. Every cell of the lead selection row gets
		// focus borders while the table owns focus, not just the focused cell.
		applyStyle(this, table, value, isSelected, true == table.isFocusOwner() && leadIndex == row, row, column, alternateColor);

		// Every cell class here returns -1 for vertical, so only the horizontal alignment is
		// actually changed.
		if (value != null && value instanceof AlignedCell){
			AlignedCell alignedCell = (AlignedCell) value;

			int horizontal = alignedCell.getHorizontalAlignment(table);
			if (horizontal >= 0){
				setHorizontalAlignment(horizontal);
			}

			int vertical = alignedCell.getVerticalAlignment(table);
			if (vertical >= 0){
				setVerticalAlignment(vertical);
			}
		}
		
		return this;
	}

	/**
	 * The background is resolved in order: stripe, then selection, then the container-focused row,
	 * then the table background. A later step overrides an earlier one, except that the table
	 * background does not replace the stripe.
	 */
	static void applyStyle(JComponent component, JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column, Color specialBackground){

		component.setEnabled(table.isEnabled());

		ComponentAttributes attributes = ViewSkin.getCellAttributes();
		component.setFont(attributes.getFont());

		Color foreground;
		Border border;
		
		foreground = attributes.getForeground();
		component.setForeground(foreground);

		// Column 0 is tested first, so a single-column table gets the first-column border.
		if (hasFocus) {
			int columns = table.getColumnCount();
			if (0 == column) {
				border = firstColumnBorder;
			} else if ((columns - 1) == column) {
				border = lastColumnBorder;
			} else {
				border = middleBorder;
			}
		} else {
			border = plainBorder;
		}

		component.setBorder(border);

		// Alternate background on odd rows
		if (null != specialBackground && false == isSelected) {
			int index = row % 2;
			if (1 == index) {
				component.setBackground(specialBackground);
			} else {
				component.setBackground(table.getBackground());
			}
		}

		if (isSelected) {
			component.setBackground(SkinColors.getSelectionBackground());
			component.setOpaque(true);
		} else {

			// Reached only for unselected cells; the cast throws ClassCastException unless the
			// table is an InstanceTable.
			Point focusPosition =((InstanceTable) table).getContainerFocusedItem();

			if ((null != focusPosition) && (row == focusPosition.y)) {
				component.setBackground(SkinColors.getFocusBackground());
				component.setOpaque(true);

				// Lead-row focus borders take precedence; container-focus borders only replace the
				// plain border.
				if (false == hasFocus) {
					int columns = table.getColumnCount();
					if (0 == column) {
						border = focusedFirstBorder;
					} else if ((columns - 1) == column) {
						border = focusedLastBorder;
					} else {
						border = focusedMiddleBorder;
					}

					component.setBorder(border);
				}
			} else {
				// When a stripe colour is set, the stripe painted above is kept, so only tables
				// without a stripe reset to the table background here.
				if (null == specialBackground) {
					component.setBackground(table.getBackground());
				}
				// Opacity follows the table, so a non-opaque table leaves the cell background,
				// stripe included, unpainted.
				component.setOpaque(table.isOpaque());
			}

		}
	}
	
}
