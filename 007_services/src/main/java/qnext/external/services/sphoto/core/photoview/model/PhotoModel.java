package qnext.external.services.sphoto.core.photoview.model;

import qnext.external.services.common.gui.skin.ViewSkin;

/**
 * The photos a slideshow steps through (the slideshow dialog's keys call showNext and
 * showPrevious), shown in the skin view getView gives.
 */
public interface PhotoModel
{
	/** Shows the photo after the current one. */
	public void showNext();

	/** Shows the photo before the current one. */
	public void showPrevious();

	/** The skin view the photos are shown in. */
	public ViewSkin getView();
}
