/*
 * Turns the slideshow controller's rotate commands into quarter turns of the selected thumbnails
 * in the host's menu. It also switches fixed-size thumbnails on or off through the host's view and
 * then redraws them.
 */
package qnext.external.services.sphoto.view.thumbnail.editor.rotate;

import qnext.external.services.sphoto.photoview.ThumbnailView;
import qnext.external.services.sphoto.slideshow.SlideshowController;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailPanel;

public class PhotoRotateEditor extends SlideshowController
{
   /**
    * The host must be a ThumbnailPanel, or this cast throws ClassCastException. Clockwise is
    * passed as +90, and counter-clockwise below as -90.
    */
   @Override
   public void rotateClockwise()
   {
      ((ThumbnailPanel)getHost()).getMenu().rotateSelected(90);
   }

   @Override
   public void rotateCounterClockwise()
   {
      ((ThumbnailPanel)getHost()).getMenu().rotateSelected(-90);
   }

   /**
    * The flag goes straight to setFixedSize, and the refresh redraws the thumbnails so the change
    * shows at once.
    */
   public void setRotationEnabled(boolean enabled)
   {
      ThumbnailView thumbnailPanel = getHost().getItemModel().getView();
      thumbnailPanel.setFixedSize(enabled);
      thumbnailPanel.refreshThumbs();
   }
}
