package qnext.external.services.common.gui.skin;

/**
 * A view whose skin components show the state of its properties.
 */
public interface SkinView
{
	/**
	 * Shows the current properties on the view's components.
	 */
	public void updateView();

	/**
	 * Whether the view is built and shown.
	 */
	public boolean isActive();
}
