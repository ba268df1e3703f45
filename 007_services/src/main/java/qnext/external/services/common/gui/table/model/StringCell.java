/*
 * Wraps plain text for a table cell; it is rendered centered by BaseCellRenderer and sorted
 * case-sensitively with String.compareTo.
 */
package qnext.external.services.common.gui.table.model;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import qnext.external.services.common.gui.table.renderer.BaseCellRenderer;

public class StringCell implements CellValue, AlignedCell{

	private String text;

	public StringCell(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	public int compareTo(CellValue value) {
		// Unlike IconTextCell, case matters here: "B" sorts before "a". A null text on this side
		// throws NullPointerException.
		return text.compareTo(((StringCell) value).text);
	}

	public void setObject(Object value) {

	}

	public Object getObject() {
		return null;
	}

	public static TableCellRenderer newRenderObject() {
		return new BaseCellRenderer();
	}

	public int getHorizontalAlignment(JTable table) {
		return SwingConstants.CENTER;
	}

	public int getVerticalAlignment(JTable table) {
		return -1;
	}

}
