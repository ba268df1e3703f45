package qnext.external.services.common.gui.skin;

import qnext.services.api.SkinAPI;

/**
 * A page of a service shown in a skinned panel: it gives the skin, its view and the panel, the
 * titles of its tabs, and the settings host the page stores its values in.
 */
public interface SkinPage
{
	public SkinAPI getSkinApi();

	public ViewSkin getView();

	/**
	 * The title of a tab of the page; null where the page gives none.
	 */
	public String getTitle(Integer tabIndex);

	public SkinConfig getHost();

	public void setHost(SkinConfig host);

	public SkinContainer getPanel();

	/**
	 * Called while the client is idle.
	 */
	public void onIdle();

	/**
	 * Called when the size of the panel changed.
	 */
	public void updateSize();
}
