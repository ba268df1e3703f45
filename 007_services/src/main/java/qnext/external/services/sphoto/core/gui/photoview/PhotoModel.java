package qnext.external.services.sphoto.core.gui.photoview;

/**
 * The model of the photo a controller shows: BaseController.attachModel takes it and getModel
 * gives it back (a ViewerPhotoImage, see PhotoImage).
 */
public interface PhotoModel
{
}
