/*
 * Holds a percentage for a table cell, optionally with a text that replaces the number. When the
 * text is null the cell is numeric, and PercentCellRenderer draws it as a bar with the value on
 * top; otherwise only the text is shown. Cells sort by the integer value alone and ignore the
 * text.
 */
package qnext.external.services.common.gui.table.model;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import qnext.external.services.common.gui.table.renderer.PercentCellRenderer;

public class PercentCell implements CellValue, AlignedCell{

	protected int value;
	protected String text;

	public PercentCell(int value, String text) {
		this.value = value;
		this.text = text;
	}

	public PercentCell(int value) {
		this.value = value;
		text = null;
	}

	public PercentCell(PercentCell other) {
		value = other.value;
		text = other.text;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Only exactly 100 counts as full; values above 100 do not.
	 */
	public boolean isFull() {
		return value == 100;
	}

	public boolean isNumeric() {
		// A null text marks the cell as numeric, so setText(null) turns a text cell back into the
		// bar form.
		return text == null;
	}

	public String getText() {
		return text;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void set(int value, String text) {
		this.value = value;
		this.text = text;
	}

	/**
	 * The argument is cast to PercentCell, so sorting a column that mixes cell types throws
	 * ClassCastException.
	 */
	public int compareTo(CellValue value) {
		if (this.value > ((PercentCell) value).value) return 1;
		else if (this.value < ((PercentCell) value).value) return -1;
		else return 0;
	}

		public void setObject(Object value){

		}

		public Object getObject(){
			return null;
		}

	 public int getHorizontalAlignment(JTable table){
			return javax.swing.SwingConstants.RIGHT;
		}

	public int getVerticalAlignment(JTable table){
			return -1;
		}

	@Override
	public String toString() {
		// For example, value 42 with no text gives "42", and the renderer then appends the percent
		// sign.
		if (text == null) {
			return Integer.toString(value);
		} else {
			return text;
		}
	}

	public static TableCellRenderer newRenderObject() {
		return new PercentCellRenderer();
	}
}
