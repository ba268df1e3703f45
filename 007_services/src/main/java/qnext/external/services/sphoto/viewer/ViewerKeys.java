/*
 * Holds the photo viewer's skin component ids as constants, each built from the photo module's
 * base path, a dot and a fixed name. The base path is fetched once from the PhotoModule singleton
 * when the class is initialised, and every id keeps that value from then on. ViewerSkin looks its
 * widgets up by these ids, and getKeyPrefix returns the dotted prefix through the PhotoViewKeys
 * override.
 */
package qnext.external.services.sphoto.viewer;

import qnext.external.services.sphoto.slideshow.PhotoViewKeys;
import qnext.external.services.sphoto.core.PhotoModule;

public class ViewerKeys extends PhotoViewKeys {

  /**
   * Static fields initialise in the order they are written, so basePath must stay above prefix,
   * and prefix must stay above every key built from it.
   */
  public static final String basePath = PhotoModule.getInstance().getBasePath();
  /**
   * Example: a base path B gives the prefix "B." and the mainSplitKey "B.mainsplit".
   */
  static final String prefix = basePath + '.';
  public static final String mainSplitKey = prefix + "mainsplit";
  public static final String leftSplitKey = prefix + "leftsplit";
  public static final String takeControlKey = prefix + "TakeControl";
  public static final String syncStatusKey = prefix + "SynchStatus";
  public static final String downloadKey = prefix + "Download";
  public static final String downloadSelectKey = prefix + "Download.Select";
  public static final String selectKey = prefix + "Select";
  public static final String selectSelectKey = prefix + "Select.Select";
  public static final String slideshowKey = prefix + "Slideshow";
  public static final String slideshowSelectKey = prefix + "Slideshow.Select";
  public static final String titleImageKey = prefix + "TitleImage";
  public static final String viewerContainerKey = prefix + "ExpandedViewerContainer";
  public static final String imagePanelKey = prefix + "ExpandedViewerImagePanel";
  public static final String slideshowPanelKey = prefix + "ExpandedViewerImagePanelSlideshow";
  public static final String rightBottomPanelKey = prefix + "ExpandedViewerRightBottomResizePanel";
  public static final String bottomResizePanelKey = prefix + "ExpandedViewerBottomResizePanel";
  public static final String statusPanelKey = prefix + "ExpandedViewerStatusPanel";
  public static final String qualityIndicatorKey = prefix + "ExpandedViewerQualityIndicator";
  public static final String panCursorImageKey = prefix + "ExpandedViewerPanCursorImage";
  public static final String panPressedCursorImageKey = prefix + "ExpandedViewerPanPressedCursorImage";
  public static final String zoomInCursorImageKey = prefix + "ExpandedViewerZoomInCursorImage";
  public static final String zoomOutCursorImageKey = prefix + "ExpandedViewerZoomOutCursorImage";
  public static final String zoomIntoCursorImageKey = prefix + "ExpandedViewerZoomIntoCursorImage";
  public static final String zoomMaxCursorImageKey = prefix + "ExpandedViewerZoomMaxCursorImage";
  public static final String panKey = prefix + "ExpandedViewerPan";
  public static final String zoomInKey = prefix + "ExpandedViewerZoomIn";
  public static final String zoomOutKey = prefix + "ExpandedViewerZoomOut";
  public static final String zoomIntoKey = prefix + "ExpandedViewerZoomInto";
  public static final String originalKey = prefix + "ExpandedViewerOriginal";
  public static final String rotateKey = prefix + "ExpandedViewerRotate";
  public static final String rotateCounterKey = prefix + "ExpandedViewerRotateC";
  public static final String zoomSliderLabelKey = prefix + "ExpandedViewerZoomSliderLabel";
  public static final String delaySliderLabelKey = prefix + "ExpandedViewerDelaySliderLabel";
  public static final String nameLabelKey = prefix + "ExpandedViewerNameLabel";
  public static final String sizeLabelKey = prefix + "ExpandedViewerSizeLabel";
  public static final String infoTableKey = prefix + "ExpandedViewerInfoTable";
  public static final String zoomSliderKey = prefix + "ExpandedViewerZoomSlider";
  public static final String delaySliderKey = prefix + "ExpandedViewerDelaySlider";
  public static final String previousKey = prefix + "ExpandedViewerPreviousPhoto";
  public static final String nextKey = prefix + "ExpandedViewerNextPhoto";
  public static final String slideshowPlayKey = prefix + "ExpandedViewerSlideshowPlay";
  public static final String slideshowPauseKey = prefix + "ExpandedViewerSlideshowPause";
  public static final String albumCoverPanelKey = prefix + "AlbumCoverPanel";
  public static final String photoSharingLogoKey = prefix + "PhotoSharingLogo";



  /**
   * Returns the prefix with its trailing dot, so callers only add the bare name.
   */
  @Override
  protected String getKeyPrefix() {
    return prefix;
  }
}
