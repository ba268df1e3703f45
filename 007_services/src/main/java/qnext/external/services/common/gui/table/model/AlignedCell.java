/*
 * Lets a cell value tell the renderer how to align it; negative values keep the label's current
 * alignment.
 */
package qnext.external.services.common.gui.table.model;

import javax.swing.JTable;

public interface AlignedCell{
	public int getHorizontalAlignment(JTable table);
	public int getVerticalAlignment(JTable table);
}
