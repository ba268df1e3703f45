/*
 * Receives a dialog's reports on transfers, given as arrays of row ids, and a notice when the
 * dialog closes.
 */
package qnext.external.services.common.gui.filetransferdialog;

public interface FileTransferListener
{
	public abstract void onTransferStateChanged(long[] transferItems, boolean doRemove);

	public abstract void onTransferRequested(long[] transferItems);

	public abstract void onTransferCancelled(long[] transferItems);

	public abstract void onDialogClosed();
}
