package qnext.external.services.sphoto.core.gui.photoview;

import java.awt.Dimension;

import qnext.external.services.lib.command.core.Context;

/**
 * The window or panel a photo controller works for: it gives the context the controller's model
 * and view are bound in, the size photos are previewed at, and shows the photo's name in its
 * title.
 */
public interface ControllerHost
{
	/** The context whose binding connects the controller's model and view. */
	public Context getContext();

	/** The size the photo is shown at when fitted or at actual size. */
	public Dimension getPreviewSize();

	/** Shows the current photo's name in the host's title again. */
	public void updateTitle();
}
