package qnext.external.services.sphoto.core.photoview.image;

import qnext.external.services.sphoto.core.gui.photoview.PhotoModel;

/**
 * One image of the photo viewer, with its properties and its view: the model a photo controller
 * shows (see PhotoModel).
 */
public interface PhotoImage extends PhotoModel
{
}
