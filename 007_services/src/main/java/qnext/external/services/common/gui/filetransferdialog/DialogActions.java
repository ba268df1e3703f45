/*
 * Declares the nine commands a file transfer dialog handles as a skin action handler; none takes
 * arguments or returns a value.
 */
package qnext.external.services.common.gui.filetransferdialog;

import qnext.external.services.common.gui.skin.SkinActionHandler;

public interface DialogActions extends SkinActionHandler
{
	public void onOpen();

	public void onAdd();

	public void onRemove();

	public void onPause();

	public void onResume();

	public void onStop();

	public void onClear();

	public void onRetry();

	public void onClose();
}
