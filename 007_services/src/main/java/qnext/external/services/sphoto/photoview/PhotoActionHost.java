package qnext.external.services.sphoto.photoview;

/**
 * Owner of the actions on the photos of a photo view panel; the slideshow and rotate commands
 * work through it.
 */
public interface PhotoActionHost
{
	/** The panel whose photos the actions work on. */
	public PhotoViewPanel getItemModel();

	/** The panel whose photos the actions work on (see getItemModel). */
	public default PhotoViewPanel getPhotoViewPanel()
	{
		return getItemModel();
	}

	/** Brings the actions in line with the panel's current selection and mode. */
	public void update();
}
