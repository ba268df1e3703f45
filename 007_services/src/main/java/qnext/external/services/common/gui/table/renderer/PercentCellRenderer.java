/*
 * Renders a PercentCell. A numeric cell becomes a new panel with a filled bar sized to the
 * percentage, behind a centered "N%" label. A text cell keeps the base label and shows its text.
 * Colours and font come from the base renderer's styling in the same call, so selection and
 * stripes carry over.
 */
package qnext.external.services.common.gui.table.renderer;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import qnext.external.services.common.gui.table.model.PercentCell;

public class PercentCellRenderer extends BaseCellRenderer implements TableCellRenderer{

	public Component getTableCellRendererComponent(JTable table, Object value,
												   boolean isSelected, boolean hasFocus, int row, int column) {
		// Anything other than a PercentCell gets only the base renderer's styling.
		if (value == null || !(value instanceof PercentCell)) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setOpaque(true);
			return this;
		}

		PercentCell percentCell = (PercentCell) value;
		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		if (percentCell.isNumeric()) {
			// Draw the value as a progress bar behind a centered label
			setOpaque(false);
			JPanel panel = new JPanel();
			panel.setLayout(null);
			// Passing false leaves out the intercell spacing, so the panel covers the cell's
			// painted area.
			Rectangle cr = table.getCellRect(row, column, false);
			panel.setBounds(0, 0, cr.width, cr.height);

			JLabel textLabel = new JLabel(percentCell.toString() + "%", SwingConstants.CENTER);
			textLabel.setBounds(0, 0, cr.width, cr.height);
			textLabel.setFont(component.getFont());
			textLabel.setForeground(component.getForeground());

			panel.setBackground(component.getBackground());
			panel.setOpaque(component.isOpaque());

			JPanel filler = new JPanel();
			// Shrinking by 2 on each side leaves an inset around the bar. For a 100-pixel-wide
			// cell and value 40, the width is 96 * 40 / 100 = 38 after integer division.
			cr.grow(-2, -2);
			int percent = percentCell.getValue();
			int width = cr.width * percent / 100;

			filler.setBackground(table.getSelectionBackground());
			// The bar sits at the 2-pixel inset with the shrunk height, so a margin of panel
			// colour shows around it.
			filler.setBounds(2, 2, width, cr.height);

			// With a null layout, the order of adding sets the z-order: the label, added first,
			// paints above the filler.
			panel.add(textLabel);
			panel.add(filler);

			return panel;
		} else {
			// A text cell shows only its text, with no percent sign appended.
			setText(percentCell.getText());
			setFont(component.getFont());
			setOpaque(true);
			
		}

		return this;
	}
}
