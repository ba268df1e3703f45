/*
 * Holds an icon index and a text for one table cell. The renderer looks the icon up by that index
 * in the table's IconTableModel and shows the text beside it. Sorting compares the texts without
 * regard to case, and newRenderObject supplies the matching renderer.
 */
package qnext.external.services.common.gui.table.model;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import qnext.external.services.common.gui.table.renderer.IconTextCellRenderer;

public class IconTextCell implements CellValue, AlignedCell{

	protected int index;
	protected String text;

	public IconTextCell() {
	}

	public IconTextCell(int index, String text) {
		this.index = index;
		this.text = text;
	}

	public IconTextCell(IconTextCell other) {
		index = other.index;
		text = other.text;
	}

	public int getIndex() {
		return index;
	}

	public String getText() {
		return text;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The argument is cast to IconTextCell, so comparing with another cell type throws
	 * ClassCastException. A null text on this side throws NullPointerException.
	 */
	public int compareTo(CellValue value) {
		return text.compareToIgnoreCase(((IconTextCell) value).text);
	}

		public void setObject(Object value){

		}

		public Object getObject(){
			return null;
		}

	public static TableCellRenderer newRenderObject() {
		return new IconTextCellRenderer();
	}

	public int getHorizontalAlignment(JTable table) {
		return SwingConstants.LEFT;
	}

	/**
	 * -1 leaves the vertical alignment unchanged, because BaseCellRenderer applies only values of
	 * zero or more.
	 */
	public int getVerticalAlignment(JTable table) {
		return -1;
	}

	@Override
	public String toString() {
		return text;
	}

}
