package qnext.external.services.common.gui.table.model;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

/**
 * Table of ItemBase rows, each with an id given when it is added, over TransferItemBase columns;
 * IconTextCell cells show one of the model's icons by index. Queued rows go after the others,
 * added rows before the queued ones.
 */
public abstract class IconTableModel extends AbstractTableModel {
	protected final Vector columns = new Vector();
	protected final Vector rows = new Vector();
	private final Vector icons = new Vector();
	private int queued = 0;
	private long nextId = 1;

	public Icon getIcon(int index) {
		return (index >= 0 && index < icons.size()) ? (Icon) icons.get(index) : null;
	}

	// columns ---------------------------------------------------------------------------------

	public int getColumnCount() {
		return columns.size();
	}

	public String getColumnName(int column) {
		return ((TransferItemBase) columns.get(column)).getName();
	}

	public Class getColumnClass(int column) {
		return ((TransferItemBase) columns.get(column)).getCellClass();
	}

	// rows ------------------------------------------------------------------------------------

	public int getRowCount() {
		return rows.size();
	}

	public Object getValueAt(int row, int column) {
		return getCellAt(row, column);
	}

	private long register(ItemBase item, int kind) throws TransferException {
		if (null == item) {
			throw new TransferException("No item");
		}
		if (item.getCellCount() > columns.size()) {
			throw new TransferException("Item has " + item.getCellCount() + " cells for " + columns.size() + " columns");
		}
		item.setId(nextId++);
		item.setKind(kind);
		return item.getId();
	}

	/**
	 * Adds a row before the queued ones and returns its id.
	 */
	public long addItem(ItemBase item, int kind) throws TransferException {
		long id = register(item, kind);
		int row = rows.size() - queued;
		rows.add(row, item);
		fireTableRowsInserted(row, row);
		return id;
	}

	/**
	 * Adds a row at the end, after the other queued rows, and returns its id.
	 */
	public long queueItem(ItemBase item, int kind) throws TransferException {
		long id = register(item, kind);
		rows.add(item);
		queued++;
		int row = rows.size() - 1;
		fireTableRowsInserted(row, row);
		return id;
	}

	/**
	 * Gives the row of id the cells and the kind of item.
	 */
	public void updateItem(long id, ItemBase item, int kind) throws TransferException {
		ItemBase row = findItemById(id);
		if (null == row) {
			throw new TransferException("No item " + id);
		}
		row.setKind(kind);
		for (int i = 0; i < item.getCellCount(); i++) {
			row.setCell(i, item.getCell(i));
		}
		int index = getRowForId(id);
		fireTableRowsUpdated(index, index);
	}

	/**
	 * Puts item in place of the row of id, keeping the id; a queued row becomes a started one.
	 */
	public void replaceItem(long id, ItemBase item, int kind) throws TransferException {
		int index = getRowForId(id);
		if (index < 0) {
			throw new TransferException("No item " + id);
		}
		item.setId(id);
		item.setKind(kind);
		if (index >= rows.size() - queued) {
			rows.remove(index);
			queued--;
			index = rows.size() - queued;
			rows.add(index, item);
			fireTableDataChanged();
		} else {
			rows.set(index, item);
			fireTableRowsUpdated(index, index);
		}
	}

	/**
	 * Gives a row the caller's own id in place of the counted one.
	 */
	protected void setItemId(ItemBase item, long id) {
		item.setId(id);
	}

	public ItemBase getItemAtRow(int row) {
		return (row >= 0 && row < rows.size()) ? (ItemBase) rows.get(row) : null;
	}

	public int getRowForId(long id) {
		for (int i = 0; i < rows.size(); i++) {
			if (((ItemBase) rows.get(i)).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	public ItemBase findItemById(long id) {
		return getItemAtRow(getRowForId(id));
	}

	public ItemBase getItemForId(long id) {
		return findItemById(id);
	}

	public CellValue getCellAt(int row, int column) {
		ItemBase item = getItemAtRow(row);
		return (null == item) ? null : item.getCell(column);
	}

	public CellValue getCellById(long id, int column) {
		ItemBase item = findItemById(id);
		return (null == item) ? null : item.getCell(column);
	}

	/**
	 * The ids of the given rows.
	 */
	public long[] getIds(int[] rowIndices) {
		long[] ids = new long[rowIndices.length];
		for (int i = 0; i < rowIndices.length; i++) {
			ItemBase item = getItemAtRow(rowIndices[i]);
			ids[i] = (null == item) ? -1 : item.getId();
		}
		return ids;
	}

	/**
	 * Removes the given rows.
	 */
	public void removeRows(int[] rowIndices) {
		long[] ids = getIds(rowIndices);
		for (int i = 0; i < ids.length; i++) {
			int row = getRowForId(ids[i]);
			if (row >= 0) {
				removeRow(row);
			}
		}
	}

	public void removeRow(int row) {
		removeRange(row, 1);
	}

	/**
	 * Removes count rows from row on.
	 */
	public void removeRange(int row, int count) {
		for (int i = 0; i < count; i++) {
			if (row >= rows.size() - queued) {
				queued--;
			}
			rows.remove(row);
		}
		if (count > 0) {
			fireTableRowsDeleted(row, row + count - 1);
		}
	}
}
