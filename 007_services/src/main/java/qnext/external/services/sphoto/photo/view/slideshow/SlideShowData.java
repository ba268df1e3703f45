package qnext.external.services.sphoto.photo.view.slideshow;

/**
 * The data of one image of a slide show (a photo of an album), as a SlideShowImage is given it.
 */
public interface SlideShowData
{
}
