package qnext.external.services.common.gui.table.model;

/**
 * A column of an IconTableModel: its header and the CellValue class of its cells.
 */
public class TransferItemBase {
	private final String name;
	private final Class cellClass;

	public TransferItemBase(String name, Class cellClass) {
		this.name = name;
		this.cellClass = cellClass;
	}

	public String getName() {
		return name;
	}

	public Class getCellClass() {
		return cellClass;
	}
}
