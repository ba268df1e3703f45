/*
 * Wraps a byte count for a table cell. It is shown through Toolbox.bytesToDisplay with B, KB and
 * MB suffixes and sorted by number. The shared EMPTY instance holds -1 bytes and renders as an
 * empty string.
 */
package qnext.external.services.common.gui.table.model;

import com.zalrelix.utility.Toolbox;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import qnext.external.services.common.gui.table.renderer.SizeCellRenderer;

public class SizeCell implements CellValue, AlignedCell{

	/**
	 * The instance is shared, so setBytes on it changes every cell that refers to it.
	 */
	public static final SizeCell EMPTY = new SizeCell(-1);

	private long bytes;

	public SizeCell(long bytes) {
		this.bytes = bytes;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	@Override
	public String toString() {
		// Any cell holding -1 shows as blank, not only EMPTY, and it still sorts below every
		// non-negative size.
		if (-1 == bytes)
			return "";

		return Toolbox.bytesToDisplay(bytes, " B", " KB", " MB");
	}

	public int compareTo(CellValue value) {
		if (bytes > ((SizeCell) value).bytes)
			return 1;
		else if (bytes < ((SizeCell) value).bytes)
			return -1;

		return 0;
	}

	public void setObject(Object value) {

	}

	public Object getObject() {
		return null;
	}

	public static TableCellRenderer newRenderObject() {
		return new SizeCellRenderer();
	}

	public int getHorizontalAlignment(JTable table) {
		return SwingConstants.RIGHT;
	}

	public int getVerticalAlignment(JTable table) {
		return -1;
	}

}
