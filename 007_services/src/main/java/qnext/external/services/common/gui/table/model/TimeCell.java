/*
 * Holds a millisecond timestamp and a kind code. The kind tells TimeCellRenderer to show date and
 * time, date only or time only, while KIND_NONE shows nothing. Sorting uses the milliseconds
 * alone, so cells of different kinds interleave by time.
 */
package qnext.external.services.common.gui.table.model;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import qnext.external.services.common.gui.table.renderer.TimeCellRenderer;

public class TimeCell implements CellValue, AlignedCell{

	public static final int KIND_NONE = 0;
	public static final int KIND_DATE_TIME = 1;
	public static final int KIND_DATE = 2;
	public static final int KIND_TIME = 3;
	/**
	 * The renderer recognises EMPTY by identity and blanks it early. A separately built
	 * TimeCell(-1, KIND_NONE) is not EMPTY, but it still gets null text because KIND_NONE matches
	 * no format.
	 */
	public static final TimeCell EMPTY = new TimeCell(-1, KIND_NONE);

	protected long millis;
	protected int kind;

	public TimeCell(long millis, int kind) {
		this.millis = millis;
		this.kind = kind;
	}

	public TimeCell(TimeCell other) {
		millis = other.millis;
		kind = other.kind;
	}

	public long getMillis() {
		return millis;
	}

	public int getKind() {
		return kind;
	}

	public void setMillis(long millis) {
		this.millis = millis;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public int compareTo(CellValue value) {
		if (millis > ((TimeCell) value).millis) return 1;
		else if (millis < ((TimeCell) value).millis) return -1;
		else return 0;
	}

	public void setObject(Object value) {

	}

	public Object getObject() {
		return null;
	}

	public static TableCellRenderer newRenderObject() {
		return new TimeCellRenderer();
	}

	public int getHorizontalAlignment(JTable table) {
		return SwingConstants.RIGHT;
	}

	public int getVerticalAlignment(JTable table) {
		return -1;
	}

}
