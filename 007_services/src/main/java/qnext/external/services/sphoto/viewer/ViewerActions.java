/*
 * Carries out the photo viewer's user commands, reaching the UI through the album panel host, the
 * viewer navigator and the host's photo view panel. Download requests go from the current
 * selection into writeImages, which queues one transfer per photo on the host's download dialog
 * and then shows that dialog. The zoom, fit and scale commands act on the navigator's current
 * photo panel and return early until it exists and reports ready. Photo navigation and zoom-view
 * switching call restoreDivider before they change the view. setHost and setNavigator must run
 * before any action that reads those fields, and destroy ends that lifetime.
 */
package qnext.external.services.sphoto.viewer;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JSplitPane;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.gui.FileTransferController;
import qnext.external.services.lib.util.file.FileNameFormatter;
import qnext.external.services.lib.files.paths.tags.Resolution;
import qnext.external.services.sphoto.slideshow.SlideshowController;
import qnext.external.services.sphoto.photoview.PhotoViewPanel;
import qnext.external.services.sphoto.pan.PhotoPanel;
import qnext.external.services.sphoto.pan.ZoomController;
import qnext.external.services.sphoto.view3.PhotoAlbumPanel;
import qnext.external.services.sphoto.view3.ViewerPhotoImage;
import qnext.external.services.sphoto.photoview.PhotoView;
import qnext.external.services.sphoto.view3.ImageGeometry;
import qnext.external.services.sphoto.view3.PhotoViewer;
import qnext.external.services.sphoto.capture.CaptureNameProcessor;
import qnext.external.services.sphoto.capture.CaptureSaver;
import qnext.external.services.sphoto.sync.ViewerCommandSender;
import qnext.external.services.sphoto.view3.ViewerMenuController;

/**
 * Actions for the photo viewer. albumPanel and navigator stay null until setHost and setNavigator are
 * called, and destroy clears them again.
 */
public class ViewerActions extends SlideshowController {

  private PhotoAlbumPanel albumPanel;
  /**
   * Created on the first small-size download and then reused for every later one; original-size
   * transfers pass null in its place.
   */
  private CaptureNameProcessor renderer;
  private PhotoViewer navigator;



  public void setHost(PhotoAlbumPanel host) {
    this.albumPanel = host;
  }



  public void setNavigator(PhotoViewer navigator) {
    this.navigator = navigator;
  }



  /**
   * A null list means use the panel's selection. When that selection is empty or null, every photo
   * is selected for the transfer and deselected afterwards, so downloading everything still ends
   * with nothing selected. A non-null list is written as given, and the selection is left alone.
   */
  public void downloadPhotos(List photos, boolean original) {
    // True only when this call made the selection itself, so deselectAll never clears a selection
    // the user chose.
    boolean z = false;

    if (null == photos) {
      List contours = getHost().getPhotoViewPanel().getSelectedPhotos();
      if (0 == (contours != null? contours.size() : 0)) {
        selectAll();
        z = true;
      }

      // Read again after selectAll, so the list holds the photos that were just selected.
      photos = getHost().getPhotoViewPanel().getSelectedPhotos();
    }

    writeImages(photos, original);

    if (z) {
      deselectAll();
    }
  }



  /**
   * Its only step is showing the host's download dialog, the same controller that writeImages
   * fills.
   */
  public void hideView() {
    albumPanel.getDownloadDialog().showDialog();
  }



  /**
   * Each photo's Duid is queued with a running index 0, 1, 2 in iteration order. For originals the
   * name, the options map and the processor are all null. For small copies the options map carries
   * Size=Small, and the target is the formatted photo name plus " (small).jpg" in the dialog's
   * current folder. The shared CaptureNameProcessor goes along with each small copy.
   */
  private void writeImages(List photos, boolean original) {
    FileTransferController controller = albumPanel.getDownloadDialog();
    // The target folder is set before any transfer is queued, so every queued photo goes to the
    // folder the dialog shows at that moment.
    controller.setTransferTarget(new Resolution(controller.getCurrentFolder(), true));

    Map aMap = null;
    if (!original) {
      aMap = new HashMap();
      aMap.put("Size", "Small");
    }

    String name = null;
    Iterator iterator = photos.iterator();
    int x = 0;
    try {
      while (iterator.hasNext()) {
        // Every element must be a ViewerPhotoImage; any other type throws ClassCastException,
        // which the catch below prints.
        ViewerPhotoImage viewerPhotoImage = (ViewerPhotoImage)iterator.next();
        Duid duid = viewerPhotoImage.getProperties().getDuid();

        if (original) {
          controller.queueTransferWithOptions(duid, x++, name, aMap, null);
        }
        else {
          String saveName = FileNameFormatter.format(viewerPhotoImage.getProperties().getName());
          saveName += " (small).jpg";
          name = (new File(controller.getCurrentFolder(), saveName)).getAbsolutePath();

          if (null == renderer) {
            renderer = new CaptureNameProcessor();
          }

          controller.queueTransferWithOptions(duid, x++, name, aMap, renderer);
        }
      }
    }
    catch (Exception e) {
      // Photos after the failing one are not queued, yet the dialog below is still shown.
      e.printStackTrace();
    }
    controller.showDialog();
  }



  /**
   * Returns without doing anything when no photo panel is open. Otherwise the saver gets the
   * skin's frame and the current photo's name.
   */
  public void saveView() {
    PhotoPanel photoView = navigator.getPhotoView();
    if (null == photoView) {
      return;
    }

    CaptureSaver saver = new CaptureSaver(albumPanel);
    saver.setFrame(albumPanel.getSkin().getSkinFrame().getFrame());
    saver.save(photoView, navigator.getPhotoProperties().getProperties().getName());
  }



  /**
   * Mode 3 is changed to mode 1, and any other mode is kept. The order of the two skin calls
   * matters: setSearchEmpty(false) never sets Invalidate, while setSearch(false) does when its
   * property update returns true.
   */
  public void exitSearch() {
    if (getHost().getPhotoViewPanel().getMode() == 3) {
      getHost().getPhotoViewPanel().setMode(1);
    }

    albumPanel.selectFirstAlbum();
    ((ViewerSkin)albumPanel.getSkin()).setSearchEmpty(false);
    ((ViewerSkin)albumPanel.getSkin()).setSearch(false);
  }



  /**
   * Hands the panel's current view items to the navigator, so the navigator works on the list the
   * panel is showing.
   */
  private void refreshSelection() {
    List list = getHost().getPhotoViewPanel().getViewItems();
    navigator.setPhotoList(list);
  }



  /**
   * Does nothing while the host is disabled. The zoom view opens only when the viewer has no
   * photo open.
   */
  public void previewView() {
    if (!albumPanel.isEnabledState()) {
      return;
    }
    // Runs before the hasPhoto check. When showInZoomView follows, it refreshes again after it has
    // set the current item.
    refreshSelection();

    if (!albumPanel.getPhotoGrid().hasPhoto()) {
      showInZoomView();
    }
  }



  public void showInZoomView() {
    if (!albumPanel.isEnabledState()) {
      return;
    }

    PhotoViewPanel viewPanel = getHost().getPhotoViewPanel();
    Object currentItem = viewPanel.getCurrentView().getItem();

    if (null == currentItem) {
      return;
    }

    // Switching to mode 1 also selects the skin's Select button, so the button matches the mode.
    // When the panel is already in mode 1, the button is left as it is.
    if (1 != viewPanel.getMode()) {
      viewPanel.setMode(1);
      AbstractButton selectButton = ((ViewerSkin)albumPanel.getSkin()).getSelectButton();
      if (false == selectButton.isSelected()) {
        selectButton.setSelected(true);
      }
    }

    // Called after the mode switch because restoreDivider acts only in mode 1.
    restoreDivider();

    // The current item must be a ViewerPhotoImage. The navigator is pointed at the item of its
    // view image, and the photo list is refreshed after that.
    PhotoView photoView = ((ViewerPhotoImage)currentItem).getViewImage();
    navigator.setCurrentItem(photoView.getItem());

    refreshSelection();
  }



  /**
   * Only in mode 1: a divider pushed against an edge (against the left inset, or at or past its
   * maximum location) is moved back to its last location.
   */
  public void restoreDivider() {
    if (getHost().getPhotoViewPanel().getMode() == 1) {
      JSplitPane bottomSplitter = albumPanel.getBottomSplitter();
      Insets insets = bottomSplitter.getInsets();
      int dividerLocation = bottomSplitter.getDividerLocation();

      // Example: with a left inset of 0 and the divider at 0, the divider moves to
      // getLastDividerLocation, which is Swing's record of the previous location.
      if (dividerLocation == insets.left || dividerLocation >= bottomSplitter.getMaximumDividerLocation()) {
        bottomSplitter.setDividerLocation(bottomSplitter.getLastDividerLocation());
      }
    }
  }



  public void zoomInAt(int cx, int cy) {
    PhotoPanel photoView = navigator.getPhotoView();
    if (null == photoView || false == photoView.isReady()) {
      return;
    }

    Dimension dimension = photoView.getPanel().getSize();
    // -1 stands for the centre of the panel
    if (-1 == cx) {
      cx = dimension.width / 2;
    }
    if (-1 == cy) {
      cy = dimension.height / 2;
    }
    photoView.getPanState().zoomInAt(cx, cy);
  }



  public void zoomOutAt(int cx, int cy) {
    PhotoPanel photoView = navigator.getPhotoView();
    if (null == photoView || false == photoView.isReady()) {
      return;
    }

    Dimension dimension = photoView.getPanel().getSize();
    // -1 stands for the centre of the panel
    if (-1 == cx) {
      cx = dimension.width / 2;
    }
    if (-1 == cy) {
      cy = dimension.height / 2;
    }
    photoView.getPanState().zoomOutAt(cx, cy);
  }



  /**
   * The scale factor is percent times the longer image side divided by the viewport's zoom step
   * count. The sides are the crop's pixel size unless neither maximum resolution is -1, in which
   * case the maximum resolutions are used. Example: a 4000x3000 image with 100 steps gives 40, so
   * percent 1.0 zooms to 40.
   */
  public void zoomToScale(double percent) {
    PhotoPanel photoView = navigator.getPhotoView();
    if (null == photoView || false == photoView.isReady()) {
      return;
    }

    ZoomController pan = photoView.getPanState();
    ImageGeometry crop = photoView.getCropModel();

    int width = crop.getPixelWidth();
    int height = crop.getPixelHeight();
    int resX = crop.getMaxHorizontalResolution();
    int resY = crop.getMaxVerticalResolution();

    if (-1 != resX && -1 != resY) {
      width = resX;
      height = resY;
    }

    int size = pan.getViewport().getZoomSteps();
    double delay;

    // Equal sides take the width branch. The cast makes the division fractional, so 4000 over 300
    // steps gives 13.33 rather than 13.
    if (width < height) {
      delay = (double) height / size;
    } else {
      delay = (double) width / size;
    }

    pan.zoomCentered(percent * delay);
  }



  /**
   * Acts only when the page index is 1, a photo is shown and the skin's Next button is enabled, so
   * this command never goes further than the button could.
   */
  public void nextPhoto() {
    if (1 != albumPanel.getPageIndex()) {
      return;
    }

    if (false == navigator.hasPhoto()) {
      return;
    }

    if (!((ViewerSkin)albumPanel.getSkin()).getNextButton().isEnabled()) {
      return;
    }

    restoreDivider();
    navigator.showNextPhoto();
  }



  /**
   * Same three guards as nextPhoto, checked against the Previous button.
   */
  public void previousPhoto() {
    if (1 != albumPanel.getPageIndex()) {
      return;
    }

    if (false == navigator.hasPhoto()) {
      return;
    }

    if (!((ViewerSkin)albumPanel.getSkin()).getPreviousButton().isEnabled()) {
      return;
    }

    restoreDivider();
    navigator.showPreviousPhoto();
  }



  /**
   * Forwards to the host's slideshow; the host must be a ViewerMenuController, or the cast throws.
   */
  public void playPause() {
    ((ViewerMenuController)getHost()).getSlideShow().playPause();
  }



  public void fitToWindow() {
    PhotoPanel photoView = navigator.getPhotoView();
    if (null == photoView || false == photoView.isReady()) {
      return;
    }

    ZoomController pan = photoView.getPanState();
    // Zooms to the reciprocal of the viewport's zoom limit; a limit of 4 gives 0.25.
    double add = 1.0 / pan.getViewport().getZoomLimit();
    pan.zoomCentered(add);
  }



  /**
   * Rotates the slideshow's selection by 90 through the same ViewerMenuController cast as
   * playPause; the counter-clockwise form passes -90.
   */
  @Override
  public void rotateClockwise() {
    ((ViewerMenuController)getHost()).getSlideShow().rotateSelected(90);
  }



  @Override
  public void rotateCounterClockwise() {
    ((ViewerMenuController)getHost()).getSlideShow().rotateSelected(-90);
  }



  /**
   * The flag is read back after it is set. The status sync and the error message therefore follow
   * only a switch to on, and switching off does nothing more.
   */
  public void toggleTakeControl() {
    ViewerCommandSender status = albumPanel.getPhotoStatus();
    status.setTakeControl(!status.isTakeControl());
    if (status.isTakeControl()) {
      albumPanel.syncStatus(-1);
      albumPanel.showErrorMessage();
    }
  }


  /**
   * Stays 0 until the first destroy, then holds 1 from then on.
   */
  private int destroyState = 0;
  @Override
  public void destroy() {
    // the teardown runs only once
    if (destroyState == 0) {
      // The flag is checked again under the lock, so if two threads enter together only one of
      // them goes on to the teardown.
      synchronized (this) {
        if (destroyState == 0) {
          destroyState = 1;
        }
        else {
          return;
        }
      }
    }
    else if (destroyState == 1) {
      return;
    }

    // These fields stay null from here on, so no action that reads them may be called after
    // destroy.
    albumPanel = null;
    navigator = null;
    super.destroy();
  }
}
