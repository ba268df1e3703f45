/*
 * Binds the photo viewer's skin layout to Java fields and gives the viewer code getters for them.
 * initComponents first lets the superclass initialise and then looks up each widget by its
 * ViewerKeys id. It also wraps both sliders' existing skin UI in a SkinSliderDelegate and reads
 * three thumbnail layout integers from the skin. The set methods write string properties through
 * updateProperty and call updateView only when it returns true; some of them also write
 * Invalidate=true first. The component getters return null until initComponents has run.
 */
package qnext.external.services.sphoto.viewer;

import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceSlider;
import com.zalrelix.skin.InstanceSplitter;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.SkinSliderUI;

import javax.swing.AbstractButton;

import qnext.external.services.common.gui.skin.SkinBinding;
import qnext.external.services.common.gui.skin.SkinHelper;
import qnext.external.services.common.gui.skin.SkinSliderDelegate;
import qnext.external.services.sphoto.slideshow.AbstractPhotoView;

public class ViewerSkin extends AbstractPhotoView {

  /**
   * These two are looked up through instance ids on the keys object, not through static ViewerKeys
   * constants.
   */
  protected InstanceScrollPane scrollPane = null;
  protected InstanceTable photoTable = null;
  protected InstanceSplitter mainSplitter;
  protected InstanceSplitter leftSplitter;
  protected AbstractButton downloadButton;
  protected AbstractButton downloadSelectButton;
  protected AbstractButton selectButton;
  protected AbstractButton selectSelectButton;
  protected AbstractButton slideshowButton;
  protected AbstractButton slideshowSelectButton;
  protected AbstractButton takeControlButton;
  protected InstanceLabel syncStatusLabel;
  protected AbstractButton panButton;
  protected AbstractButton zoomInButton;
  protected AbstractButton zoomOutButton;
  protected AbstractButton zoomIntoButton;
  protected AbstractButton rotateButton;
  protected AbstractButton rotateCounterButton;
  protected AbstractButton previousButton;
  protected AbstractButton nextButton;
  protected AbstractButton slideshowPlayButton;
  protected AbstractButton slideshowPauseButton;
  protected InstancePanel viewerContainer;
  protected InstancePanel imagePanel;
  protected InstancePanel slideshowPanel;
  protected InstancePanel rightBottomPanel;
  protected InstancePanel bottomResizePanel;
  protected InstancePanel statusPanel;
  /**
   * A slash-separated resource folder, returned unchanged by getResourcePath.
   */
  public static final String resourcePath = "qnext/external/services/sphoto";
  public static final String layoutFileName = "PLPHTViewer.xml";

  private InstanceImage qualityIndicator;
  private InstanceImage panCursorImage;
  private InstanceImage panPressedCursorImage;
  private InstanceImage zoomInCursorImage;
  private InstanceImage zoomOutCursorImage;
  private InstanceImage zoomIntoCursorImage;
  private InstanceImage zoomMaxCursorImage;
  private InstanceLabel zoomSliderLabel;
  private InstanceLabel delaySliderLabel;
  private InstanceLabel nameLabel;
  private InstanceLabel sizeLabel;
  private InstanceTable infoTable;
  private InstanceSlider zoomSlider;
  private InstanceSlider delaySlider;
  private InstanceImage thumbnailImage;
  private InstanceImage photoSharingLogo;
  private InstancePanel albumCoverPanel;
  /**
   * Set in initComponents from skin integers, with 0 passed as the default. getHorizontalGap,
   * getVerticalGap and getMargin return them.
   */
  private int thumbnailSpacingX;
  private int thumbnailSpacingY;
  private int thumbnailBorderTop;
  /**
   * One keys object per skin, returned by getSkinBinding.
   */
  private final ViewerKeys keys = new ViewerKeys();



  @Override
  protected void initComponents() {
    // Called before any lookup, so whatever the superclass initialises is ready before
    // findComponent runs.
    super.initComponents();

    // Each lookup is cast to the widget type it expects, and a layout that supplies a different
    // type fails with ClassCastException.
    mainSplitter = (InstanceSplitter)findComponent(ViewerKeys.mainSplitKey);
    leftSplitter = (InstanceSplitter)findComponent(ViewerKeys.leftSplitKey);
    takeControlButton = (AbstractButton)findComponent(ViewerKeys.takeControlKey);
    syncStatusLabel = (InstanceLabel)findComponent(ViewerKeys.syncStatusKey);
    downloadButton = (AbstractButton)findComponent(ViewerKeys.downloadKey);
    downloadSelectButton = (AbstractButton)findComponent(ViewerKeys.downloadSelectKey);
    selectButton = (AbstractButton)findComponent(ViewerKeys.selectKey);
    selectSelectButton = (AbstractButton)findComponent(ViewerKeys.selectSelectKey);
    slideshowButton = (AbstractButton)findComponent(ViewerKeys.slideshowKey);
    slideshowSelectButton = (AbstractButton)findComponent(ViewerKeys.slideshowSelectKey);

    // Both ids are instance fields reached through the keys object rather than static ViewerKeys
    // constants.
    scrollPane = (InstanceScrollPane)findComponent(keys.thumbnailScrollPaneId);
    photoTable = (InstanceTable)findComponent(keys.detailsTableId);
    panButton = (AbstractButton)findComponent(ViewerKeys.panKey);
    zoomInButton = (AbstractButton)findComponent(ViewerKeys.zoomInKey);
    zoomOutButton = (AbstractButton)findComponent(ViewerKeys.zoomOutKey);
    zoomIntoButton = (AbstractButton)findComponent(ViewerKeys.zoomIntoKey);
    rotateButton = (AbstractButton)findComponent(ViewerKeys.rotateKey);
    rotateCounterButton = (AbstractButton)findComponent(ViewerKeys.rotateCounterKey);
    previousButton = (AbstractButton)findComponent(ViewerKeys.previousKey);
    nextButton = (AbstractButton)findComponent(ViewerKeys.nextKey);
    slideshowPlayButton = (AbstractButton)findComponent(ViewerKeys.slideshowPlayKey);
    slideshowPauseButton = (AbstractButton)findComponent(ViewerKeys.slideshowPauseKey);
    zoomSliderLabel = (InstanceLabel)findComponent(ViewerKeys.zoomSliderLabelKey);
    delaySliderLabel = (InstanceLabel)findComponent(ViewerKeys.delaySliderLabelKey);
    nameLabel = (InstanceLabel)findComponent(ViewerKeys.nameLabelKey);
    sizeLabel = (InstanceLabel)findComponent(ViewerKeys.sizeLabelKey);
    infoTable = (InstanceTable)findComponent(ViewerKeys.infoTableKey);
    zoomSlider = (InstanceSlider)findComponent(ViewerKeys.zoomSliderKey);
    delaySlider = (InstanceSlider)findComponent(ViewerKeys.delaySliderKey);

    SkinSliderDelegate sliderUI;
    // The layout must supply both sliders, since getUI is called on them. Each slider's current UI
    // must already be a SkinSliderUI; it is wrapped, and the wrapper becomes the slider's UI.
    sliderUI = new SkinSliderDelegate(zoomSlider, (SkinSliderUI)zoomSlider.getUI());
    zoomSlider.setUI(sliderUI);

    // The variable is reused for the delay slider's own delegate. The zoom slider keeps its
    // delegate, because setUI has already stored it.
    sliderUI = new SkinSliderDelegate(delaySlider, (SkinSliderUI)delaySlider.getUI());
    delaySlider.setUI(sliderUI);

    imagePanel = (InstancePanel)findComponent(ViewerKeys.imagePanelKey);
    slideshowPanel = (InstancePanel)findComponent(ViewerKeys.slideshowPanelKey);
    bottomResizePanel = (InstancePanel)findComponent(ViewerKeys.bottomResizePanelKey);
    rightBottomPanel = (InstancePanel)findComponent(ViewerKeys.rightBottomPanelKey);
    statusPanel = (InstancePanel)findComponent(ViewerKeys.statusPanelKey);
    viewerContainer = (InstancePanel)findComponent(ViewerKeys.viewerContainerKey);
    panCursorImage = (InstanceImage)findComponent(ViewerKeys.panCursorImageKey);
    panPressedCursorImage = (InstanceImage)findComponent(ViewerKeys.panPressedCursorImageKey);
    zoomInCursorImage = (InstanceImage)findComponent(ViewerKeys.zoomInCursorImageKey);
    zoomOutCursorImage = (InstanceImage)findComponent(ViewerKeys.zoomOutCursorImageKey);
    zoomIntoCursorImage = (InstanceImage)findComponent(ViewerKeys.zoomIntoCursorImageKey);
    zoomMaxCursorImage = (InstanceImage)findComponent(ViewerKeys.zoomMaxCursorImageKey);
    qualityIndicator = (InstanceImage)findComponent(ViewerKeys.qualityIndicatorKey);
    photoSharingLogo = (InstanceImage)findComponent(ViewerKeys.photoSharingLogoKey);
    albumCoverPanel = (InstancePanel)findComponent(ViewerKeys.albumCoverPanelKey);
    // All three values come from the skin object of getSkinApi(), and each read passes 0 as its
    // default.
    thumbnailSpacingX = SkinHelper.readInt(getSkinApi().getSkin(), "Photo.Thumbnail.Spacing.X", 0);
    thumbnailSpacingY = SkinHelper.readInt(getSkinApi().getSkin(), "Photo.Thumbnail.Spacing.Y", 0);
    thumbnailBorderTop = SkinHelper.readInt(getSkinApi().getSkin(), "Photo.Thumbnail.Panel.Border.Top", 0);
  }



  public String getResourcePath() {
    return resourcePath;
  }



  /**
   * The same base path that begins every ViewerKeys id, so the skin and the ids share one prefix.
   */
  public String getBasePath() {
    return ViewerKeys.basePath;
  }



  public String getLayoutFile() {
    return layoutFileName;
  }



  /**
   * Like the other component getters below, returns the field set by initComponents, or null
   * before that.
   */
  public InstanceSplitter getMainSplitter() {
    return mainSplitter;
  }



  public AbstractButton getDownloadButton() {
    return downloadButton;
  }



  public AbstractButton getDownloadSelectButton() {
    return downloadSelectButton;
  }



  /**
   * showInZoomView selects this button when it switches the photo panel to mode 1.
   */
  public AbstractButton getSelectButton() {
    return selectButton;
  }



  public AbstractButton getSelectSelectButton() {
    return selectSelectButton;
  }



  public AbstractButton getSlideshowButton() {
    return slideshowButton;
  }



  public AbstractButton getSlideshowSelectButton() {
    return slideshowSelectButton;
  }



  public AbstractButton getPanButton() {
    return panButton;
  }



  public AbstractButton getZoomInButton() {
    return zoomInButton;
  }



  public AbstractButton getZoomOutButton() {
    return zoomOutButton;
  }



  public AbstractButton getZoomIntoButton() {
    return zoomIntoButton;
  }



  public AbstractButton getRotateButton() {
    return rotateButton;
  }



  public AbstractButton getRotateCounterButton() {
    return rotateCounterButton;
  }



  /**
   * previousPhoto goes ahead only while this button is enabled.
   */
  public AbstractButton getPreviousButton() {
    return previousButton;
  }



  /**
   * nextPhoto goes ahead only while this button is enabled, which ties that command to the button
   * state.
   */
  public AbstractButton getNextButton() {
    return nextButton;
  }



  public AbstractButton getSlideshowPlayButton() {
    return slideshowPlayButton;
  }



  public AbstractButton getSlideshowPauseButton() {
    return slideshowPauseButton;
  }



  public InstanceImage getQualityIndicator() {
    return qualityIndicator;
  }



  public InstanceImage getPanCursorImage() {
    return panCursorImage;
  }



  public InstanceImage getPanPressedCursorImage() {
    return panPressedCursorImage;
  }



  public InstanceImage getZoomInCursorImage() {
    return zoomInCursorImage;
  }



  public InstanceImage getZoomOutCursorImage() {
    return zoomOutCursorImage;
  }



  public InstanceImage getZoomIntoCursorImage() {
    return zoomIntoCursorImage;
  }



  public InstanceImage getZoomMaxCursorImage() {
    return zoomMaxCursorImage;
  }



  public InstanceLabel getZoomSliderLabel() {
    return zoomSliderLabel;
  }



  public InstanceLabel getDelaySliderLabel() {
    return delaySliderLabel;
  }



  public InstanceLabel getNameLabel() {
    return nameLabel;
  }



  public InstanceLabel getSizeLabel() {
    return sizeLabel;
  }



  public InstanceTable getInfoTable() {
    return infoTable;
  }



  public InstanceSlider getZoomSlider() {
    return zoomSlider;
  }



  public InstanceSlider getDelaySlider() {
    return delaySlider;
  }



  public InstancePanel getViewerContainer() {
    return viewerContainer;
  }



  public InstancePanel getImagePanel() {
    return imagePanel;
  }



  public InstancePanel getSlideshowPanel() {
    return slideshowPanel;
  }



  public InstancePanel getRightBottomPanel() {
    return rightBottomPanel;
  }



  public InstancePanel getBottomResizePanel() {
    return bottomResizePanel;
  }



  public InstancePanel getStatusPanel() {
    return statusPanel;
  }



  public InstanceImage getPhotoSharingLogo() {
    return photoSharingLogo;
  }



  public InstanceSplitter getLeftSplitter() {
    return leftSplitter;
  }



  public InstanceScrollPane getScrollPane() {
    return scrollPane;
  }



  public InstanceTable getPhotoTable() {
    return photoTable;
  }



  public InstancePanel getAlbumCoverPanel() {
    return albumCoverPanel;
  }



  @Override
  public SkinBinding getSkinBinding() {
    return keys;
  }



  /**
   * Boolean values are stored as "true" or "false". The skin refreshes only when updateProperty
   * returns true.
   */
  public void setZoomViewEnabled(boolean isEnabled) {
    if (true == updateProperty("ZoomViewEnabled", String.valueOf(isEnabled))) {
      updateView();
    }
  }



  /**
   * The mode string is stored unchanged. When updateProperty returns true, Invalidate is also set
   * to "true" before updateView; setZoomViewEnabled, setButtonsEnabled and setDownloadAllowed do
   * not set it.
   */
  public void setViewerMode(String mode) {
    if (updateProperty("ViewerMode", mode)) {
      updateProperty("Invalidate", "true");
      updateView();
    }
  }



  /**
   * Example: setSearch(false) writes Search="false", then Invalidate="true", then refreshes once,
   * but only if the first updateProperty returns true.
   */
  public void setSearch(boolean search) {
    if (updateProperty("Search", String.valueOf(search))) {
      updateProperty("Invalidate", "true");
      updateView();
    }
  }



  /**
   * Refreshes without touching Invalidate.
   */
  public void setButtonsEnabled(boolean enabled) {
    if (updateProperty("ButtonsEnabled", String.valueOf(enabled))) {
      updateView();
    }
  }



  public void setDownloadAllowed(boolean downloadAllowed) {
    if (updateProperty("DownloadAllowed", String.valueOf(downloadAllowed))) {
      updateView();
    }
  }



  /**
   * Invalidate is set only when the flag becomes true, and clearing it refreshes without
   * invalidating. exitSearch clears it this way and then calls setSearch(false), which does set
   * Invalidate.
   */
  public void setSearchEmpty(boolean empty) {
    if (updateProperty("SearchEmpty", String.valueOf(empty))) {
      if (empty) {
        updateProperty("Invalidate", "true");
      }

      updateView();
    }
  }



  public void setPlaying(boolean play) {
    // Unlike the other flags, which are stored as "true" or "false", the play state is stored as
    // "Playing" or "Paused".
    String state = play ? "Playing" : "Paused";

    if (updateProperty("PlayState", state)) {
      updateView();
    }
  }



  /**
   * Horizontal spacing read from Photo.Thumbnail.Spacing.X; it is 0 until initComponents runs.
   */
  public int getHorizontalGap() {
    return thumbnailSpacingX;
  }



  public int getVerticalGap() {
    return thumbnailSpacingY;
  }



  /**
   * Returns the value read from Photo.Thumbnail.Panel.Border.Top, the top border of the thumbnail
   * panel.
   */
  public int getMargin() {
    return thumbnailBorderTop;
  }



  public AbstractButton getTakeControlButton() {
    return takeControlButton;
  }



  /**
   * Set from syncStatusKey in initComponents, like the take-control button above.
   */
  public InstanceLabel getSyncStatusLabel() {
    return syncStatusLabel;
  }
}
