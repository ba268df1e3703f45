package qnext.external.services.sphoto.core.gui.photoview;

import javax.swing.plaf.PanelUI;

/**
 * A controller that shows the photo of a model in a view for its host: attachModel builds and
 * binds the model and view, getUI gives the UI that paints the view.
 */
public abstract class BaseController
{
	/** The host the controller works for. */
	protected ControllerHost controllerHost;

	public BaseController(ControllerHost controllerHost)
	{
		this.controllerHost = controllerHost;
	}

	/** Shows the photo of the model, in place of the one shown before. */
	public abstract void attachModel(PhotoModel model);

	/** The model of the photo shown, or null before attachModel. */
	public abstract PhotoModel getModel();

	/** The UI that paints the photo's view. */
	public abstract PanelUI getUI();
}
