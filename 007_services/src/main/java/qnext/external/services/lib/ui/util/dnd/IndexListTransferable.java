package qnext.external.services.lib.ui.util.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

/**
 * The positions (Integer) of the items dragged within a list, for a drop in the same program.
 */
public class IndexListTransferable implements Transferable {
	/** A list of Integer positions, handed on within this program only. */
	public static final DataFlavor DATA_FLAVOR = new DataFlavor(List.class, "Item positions");

	private final List indices;

	public IndexListTransferable(List indices) {
		this.indices = new ArrayList(indices);
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {DATA_FLAVOR};
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DATA_FLAVOR.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return indices;
	}
}
