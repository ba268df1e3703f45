package qnext.external.services.common.gui.table.model;

import java.util.Vector;

/**
 * A row of an IconTableModel: its cells, in column order, and the object it stands for. The model
 * gives it an id and a kind when it is added.
 */
public class ItemBase {
	private final Vector cells = new Vector();
	private final Object userObject;
	private long id = -1;
	private int kind;

	public ItemBase(Object userObject) {
		this.userObject = userObject;
	}

	public Object getUserObject() {
		return userObject;
	}

	public long getId() {
		return id;
	}

	void setId(long id) {
		this.id = id;
	}

	public int getKind() {
		return kind;
	}

	void setKind(int kind) {
		this.kind = kind;
	}

	public int getCellCount() {
		return cells.size();
	}

	protected void addCell(CellValue cell) {
		cells.add(cell);
	}

	/**
	 * The cell of a column, or null when the row has no such column.
	 */
	public CellValue getCell(int column) {
		return (column >= 0 && column < cells.size()) ? (CellValue) cells.get(column) : null;
	}

	protected void setCell(int column, CellValue cell) {
		if (column >= cells.size()) {
			cells.setSize(column + 1);
		}
		cells.set(column, cell);
	}
}
