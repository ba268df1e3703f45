/*
 * Renders cells whose value is a JLabel by copying onto that label the font, colors, border and
 * opacity that DefaultTableCellRenderer works out for the cell; other values use the default
 * component directly. A row whose entry in the child list is downloading gets a bold font.
 */
package qnext.external.services.file.qclient.viewList;

import java.awt.Component;
import java.awt.Font;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import qnext.external.services.file.com.FolderVirtual;

public class RemoteCellRenderer extends DefaultTableCellRenderer
{
	private	Font	boldFont = null;
	private	Vector childList;
							
	public RemoteCellRenderer(Vector childList)
	{
		this.childList = childList;
	}

	public void setChildList(Vector childList)
	{
		this.childList = childList;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The super call resets font and colors from the table for every cell, so the bold font
		// set for one row does not carry over to the next; opacity then follows selection, leaving
		// unselected cells see-through.
		Component defaultRenderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		((JComponent) defaultRenderer).setOpaque(isSelected);

		if (value instanceof JLabel)
		{
			// Built once from the first default font seen, then reused.
			if (boldFont == null)
			{
				Font defaultFont = defaultRenderer.getFont();
				boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize());
			}

			JLabel renderer = (JLabel) value;

			renderer.setBorder(((JComponent) defaultRenderer).getBorder());

			FolderVirtual virtual = (FolderVirtual) childList.get(row);
			if (virtual.isDownloading() == true)
			{
				defaultRenderer.setFont(boldFont);
			}
			renderer.setFont(defaultRenderer.getFont());
			renderer.setBackground(defaultRenderer.getBackground());
			renderer.setForeground(defaultRenderer.getForeground());
			renderer.setOpaque(defaultRenderer.isOpaque());
			return renderer;
		}
		else
		{
			return defaultRenderer;
		}
	}
}
