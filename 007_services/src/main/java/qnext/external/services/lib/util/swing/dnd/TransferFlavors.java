package qnext.external.services.lib.util.swing.dnd;

import java.awt.datatransfer.DataFlavor;

import qnext.external.services.lib.ui.util.dnd.IndexListTransferable;

/**
 * The data flavors of the drags within the program.
 */
public final class TransferFlavors {
	/** The positions of items dragged within a list (IndexListTransferable). */
	public static final DataFlavor INDEX_FLAVOR = IndexListTransferable.DATA_FLAVOR;

	private TransferFlavors() {
	}
}
