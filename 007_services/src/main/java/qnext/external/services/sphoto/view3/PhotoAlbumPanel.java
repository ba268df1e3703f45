/*
 * Shows a photo album viewer: a skinned Swing view with a top and a bottom splitter, an album
 * combo box and a photo viewer, run by the inner PanelLifecycle. Creation builds the view on the
 * event dispatch thread, start attaches an album loader that fills the combo, and stop detaches
 * the album task and loader and closes the open photo. A change in the combo goes to
 * applyAlbumSelection, which swaps the ViewerPhotoGroup bound to the chosen album. When a
 * ViewerCommandSender is connected, the album, photo, rotation and visible region are sent out,
 * and values received from outside wait in pending fields until the viewer can apply them.
 * Embedded mode builds the view without album selection, thumbnail actions or movable dividers,
 * and destroy tears everything down once.
 */
package qnext.external.services.sphoto.view3;

import com.zalrelix.common.dialog.base.AbstractShowable;
import com.zalrelix.common.dialog.base.IHideListener;
import com.zalrelix.common.dialog.common.CommonDialog;
import com.zalrelix.skin.ComponentBounds;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceSplitter;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

import qnext.external.services.common.base.UrlHelper;
import qnext.external.services.common.context.app.AppContext;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.NodeDescriptor;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.common.data.descriptor.ChildDescriptor;
import qnext.external.services.common.gui.FileTransferController;
import qnext.external.services.common.gui.SkinSplitPaneUI;
import qnext.external.services.common.gui.skin.SkinDecorator;
import qnext.external.services.common.gui.skin.error.SkinBuildException;
import qnext.external.services.common.service.ServiceContext;
import qnext.external.services.lib.app.lifecycle.BaseLifecycle;
import qnext.external.services.lib.app.lifecycle.CommandBinder;
import qnext.external.services.lib.app.lifecycle.DefaultLifecycleContext;
import qnext.external.services.lib.app.lifecycle.Lifecycle;
import qnext.external.services.lib.app.lifecycle.LifecycleContext;
import qnext.external.services.lib.app.lifecycle.LifecycleState;
import qnext.external.services.lib.command.core.RequestBuilder;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.album.Album;
import qnext.external.services.sphoto.photoview.PhotoView;
import qnext.external.services.sphoto.photoview.PhotoActionHost;
import qnext.external.services.sphoto.slideshow.PhotoSkinLocale;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.pan.PhotoPanel;
import qnext.external.services.sphoto.viewer.ViewerActions;
import qnext.external.services.sphoto.viewer.ViewerCommandDispatcher;
import qnext.external.services.sphoto.viewer.ViewerSkin;
import qnext.external.services.sphoto.sync.ViewerCommandSender;
import qnext.external.services.sphoto.viewer2.SourceName;
import qnext.services.api.BaseAPI;
import qnext.services.api.ClientAPI;
import qnext.services.api.SkinAPI;

public class PhotoAlbumPanel extends AppContext
{
  /**
   * Drives create, start, stop and destroy; its request builder supplies the panel, skin API,
   * service context and settings that the view needs.
   */
  private PanelLifecycle lifecycle = new PanelLifecycle();
  /**
   * Default mode.
   */
  public static final int MODE_DEFAULT = 1;

  /**
   * Embedded mode, without album selection.
   */
  public static final int MODE_EMBEDDED = 4;

  /**
   * Read by buildView, reload and the lifecycle callbacks, so it must be set before the lifecycle
   * creates or starts the panel.
   */
  private int mode = MODE_DEFAULT;
  private ViewerPhotoGroup albumLoader;
  private ViewerPhotoGroup previewLoader;
  private SourceName albumData;
  private ViewerPhotoGroup currentAlbumTask;
  private PhotoViewer photoGrid;
  private ViewerSettings viewUpdater;
  private JComboBox albumCombo;
  /**
   * Index reported by the album loader's index listener; -1 until the first report, and
   * applyPendingSelection waits while it is -1.
   */
  private int loadStatus = -1;
  private JPanel rootPanel;
  private InstanceSplitter topSplitter;
  private InstanceSplitter bottomSplitter;
  PreviewPanel view;
  protected ViewerMenuController viewController;
  private ViewerCommandDispatcher thumbnailSource;
  private ViewerActions thumbnailTracker;
  private DividerLocationListener dividerListener;
  private AlbumSelectionListener actionHandler;
  private ViewerSkin skinBuilder;
  private FileTransferController downloadDialog;
  private SkinDecorator skinDecorator;
  private ViewerCommandSender photoStatus;

  /**
   * The pending fields hold state received for later use; -1 or null means nothing is pending.
   */
  private int pendingIndex = -1;
  private DataRecord pendingItem;
  private int pendingPosition = -1;
  private ImageId pendingImage = null;
  private CommonDialog messageDialog;

  private static final boolean DEBUG_MODE = false;

  /**
   * While false, applyPendingSelection does nothing; setEnabledState keeps the controls in step
   * with it.
   */
  private boolean enabledState = true;
  private BaseAPI baseApi;
  /**
   * Set once buildView runs, so destroy knows whether there is a view to tear down.
   */
  private boolean initialized;
  private ViewerPhotoImage currentPhoto;
  private String savePath;

  /**
   * 0 while alive and 1 once destroy has begun; buildView also reads it, so a panel destroyed
   * before its build never builds a view.
   */
  private int destroyState = 0;

  /**
   * Set when a selection was asked for before the album list was ready; the index listener clears
   * it and retries.
   */
  private boolean pendingSelection;

  /**
   * Runs in onCreate before buildView, which registers this listener on the combo in default mode.
   */
  private void initActionHandler()
  {
    actionHandler = new AlbumSelectionListener();
  }

  /**
   * Builds the view on the event dispatch thread.
   */
  private void buildView()
  {
    // Swing components may only be built on the event dispatch thread, so a call from any other
    // thread re-enters this method there with invokeAndWait and then returns, letting the build
    // run exactly once. Exceptions on either side are passed on to the caller as runtime
    // exceptions, so a view that could not be built fails its creation.
    if (false == SwingUtilities.isEventDispatchThread())
    {
      try
      {
        SwingUtilities.invokeAndWait(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              buildView();
            }
            catch (Exception ex)
            {
              throw new RuntimeException(ex);
            }
          }
        });
      }
      catch (Exception ex)
      {
        throw new RuntimeException(ex);
      }
      return;
    }
    // A destroy that ran while this call waited for the event dispatch thread leaves nothing to
    // build.
    if (1 == destroyState)
    {
      return;
    }
    // From here on destroy has a view to tear down, even if the rest of the build throws.
    initialized = true;
    RequestBuilder requestBuilder = lifecycle.getRequestBuilder();
    rootPanel = requestBuilder.resolve(JPanel.class);
    SkinAPI api = requestBuilder.resolve(SkinAPI.class);
    baseApi = requestBuilder.resolve(BaseAPI.class);
    if (mode == MODE_EMBEDDED)
    {
      rootPanel.setOpaque(false);
    }
    else
    {
      thumbnailSource = new ViewerCommandDispatcher();
      thumbnailTracker = new ViewerActions();
      thumbnailSource.setActions(thumbnailTracker);
    }
    // In embedded mode the decorator wraps the root panel inside this frame; in default mode the
    // skin attaches straight to the root panel.
    SkinFrame skinFrame = SkinWindow.getSkinFrame(rootPanel);
    ServiceContext cx = requestBuilder.resolve(ServiceContext.class);
    photoStatus = new ViewerCommandSender(cx);
    skinBuilder = new ViewerSkin();
    skinBuilder.setSkinType(2);
    skinHost = skinBuilder.createSkinHost();
    skinHost.attach(api);
    skinHost.attach(thumbnailSource);
    if (mode == MODE_EMBEDDED)
    {
      skinDecorator = SkinDecorator.create(rootPanel, api, skinFrame);
      skinHost.attach(skinDecorator);
    }
    else
    {
      skinHost.attach(rootPanel);
    }
    try
    {
      skinBuilder.build();
    }
    catch (SkinBuildException ex)
    {
      // A failed skin build leaves splitters, view controller and combo unset: creation fails.
      throw new IllegalStateException(ex);
    }
    if (mode == MODE_EMBEDDED)
    {
      // The photo sharing logo exists only after the skin is built, so the decorator gets it after
      // build().
      skinDecorator.attach(((ViewerSkin) getSkin()).getPhotoSharingLogo());
    }

    // The bottom splitter must exist first: initTopSplitter adds a resize listener to it.
    initBottomSplitter();
    initTopSplitter();
    viewController = new ViewerMenuController(this);
    view = viewController.getSlideShow();
    albumCombo = view.getPreviewCombo();

    // Mode-dependent
    if (mode == MODE_EMBEDDED)
    {
      skinBuilder.getImagePanel().removeAll();
      disableAlbumSelector();
      bottomSplitter.setEnabled(false);
      topSplitter.setEnabled(false);
      // Locks the right side of the bottom splitter at 120 pixels; with a maximum of 800 the
      // divider goes to 681.
      bottomSplitter.setDividerLocation(bottomSplitter.getMaximumDividerLocation() - 120 + 1);
      // Pins the top divider at its maximum and gives all extra height to the top side, so
      // resizing keeps it there.
      topSplitter.setDividerLocation(topSplitter.getMaximumDividerLocation());
      topSplitter.setResizeWeight(1.0);
    }
    else
    {
      thumbnailTracker.setHost((PhotoActionHost) viewController);
      thumbnailTracker.setHost(this);
      albumCombo.addActionListener(actionHandler);
      // ViewerSettings may be absent from the context, in which case no settings are applied.
      if (null != viewUpdater)
      {
        viewUpdater.update(false);
      }

      // Adjust the resize weight whenever the divider moves:
      dividerListener = new DividerLocationListener();
      topSplitter.addPropertyChangeListener( "dividerLocation", dividerListener);
      // Brings the resize weight in line with the starting divider position before any move event
      // arrives.
      // Only a laid out splitter is adjusted: before the viewer's first layout its maximum is 0,
      // which would collapse the zoom view under the tool bar. The skin's divider stays then.
      if (topSplitter.getHeight() > 0)
      {
        updateResizeWeight(topSplitter.getDividerLocation());
        clampDivider(topSplitter);
      }
      clampDivider(bottomSplitter);

    // Resolved by the DrmSettings class; the instance built here only supplies that class. An
    // active DRM setting turns off downloads in the skin. This and the following resize run only
    // in default mode.
    DrmSettings drmSettings = requestBuilder.resolve(new DrmSettings().getClass());
    skinBuilder. setDownloadAllowed(!drmSettings.isDrmActive());
    getSkin().getSkinFrame().getSkinContentPane().resizeComponents();
    }
  }

  /**
   * @return the photoStatus
   */
  public ViewerCommandSender getPhotoStatus()
  {
    return photoStatus;
  }

  private void createPhotoGrid()
  {
    // Needs the skin and thumbnailTracker set by buildView, so it runs only in default mode and
    // after the lifecycle has started.
    ViewerSkin skin = (ViewerSkin) getSkin();
    photoGrid = new PhotoViewer(skin);
    photoGrid.setCommandRouter(lifecycle.getCommandRouter());
    CommandBinder binder = lifecycle.getBinder();
    photoGrid.setBinder(binder);
    thumbnailTracker.setNavigator(photoGrid);
    // The viewer's start waits for this panel in the context it shares
    lifecycle.getRequestBuilder().add(this);
    photoGrid.start();
  }

  private void disableAlbumSelector()
  {
    viewController.disableButtons();
    albumCombo.setEnabled(false);
  }

  private void initBottomSplitter()
  {
    // Swaps in a skin split pane UI with the splitter's own orientation, so the new divider lies
    // the same way.
    bottomSplitter = ((ViewerSkin) getSkin()).getMainSplitter();
    SkinSplitPaneUI splitUi = new SkinSplitPaneUI();
    splitUi.setOrientation(bottomSplitter.getOrientation());
    bottomSplitter.setUI(splitUi);
    // Hides the divider: size 0 and no borders. The checks skip the work when the installed UI is
    // not a SkinSplitPaneUI or has no divider yet.
    final Runnable styleDivider = new Runnable()
    {
      @Override
      public void run()
      {
        SplitPaneUI ui = bottomSplitter.getUI();
        if (null == ui)
        {
          return;
        }
        if (false == ui instanceof SkinSplitPaneUI)
        {
          return;
        }
        SkinSplitPaneUI spui = (SkinSplitPaneUI) ui;
        BasicSplitPaneDivider divider = spui.getDivider();
        if (null == divider)
        {
          return;
        }
        bottomSplitter.setDividerSize(0);
        divider.setBorder(null);
        bottomSplitter.setBorder( null);
      }
    };
    styleDivider.run();
    // Restyle the divider whenever the UI is replaced
    PropertyChangeListener uiListener = new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        styleDivider.run();
      }
    };
    // A UI change, such as a look and feel update, installs a new divider, so the styling is
    // applied again.
    bottomSplitter.addPropertyChangeListener( "UI", uiListener);
    bottomSplitter.setOneTouchExpandable(false);
  }

  /**
   * Same setup as the bottom splitter, but the divider stays 3 pixels wide so the user can drag
   * it.
   */
  private void initTopSplitter()
  {
    topSplitter = ((ViewerSkin) getSkin()).getLeftSplitter();
    SkinSplitPaneUI splitUi = new SkinSplitPaneUI();
    topSplitter.setUI(splitUi);
    final Runnable styleDivider = new Runnable()
    {
      @Override
      public void run()
      {
        SplitPaneUI ui = topSplitter.getUI();
        if (null == ui)
        {
          return;
        }
        if (false == ui instanceof SkinSplitPaneUI)
        {
          return;
        }
        SkinSplitPaneUI spui = (SkinSplitPaneUI) ui;
        BasicSplitPaneDivider divider = spui.getDivider();
        if (null == divider)
        {
          return;
        }
        topSplitter.setDividerSize(3);
        divider.setBorder(null);
        topSplitter.setBorder( null);
      }
    };
    styleDivider.run();
    PropertyChangeListener uiListener = new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        styleDivider.run();
      }
    };
    topSplitter.addPropertyChangeListener( "UI", uiListener);
    topSplitter.setOneTouchExpandable(false);
    // Each resize of the bottom splitter pulls its divider back inside the new bounds.
    bottomSplitter.addComponentListener(new ComponentListener()
    {
      @Override
      public void componentResized(ComponentEvent e)
      {
        clampDivider(bottomSplitter);
      }

      @Override
      public void componentMoved(ComponentEvent e)
      {
      }

      @Override
      public void componentShown(ComponentEvent e)
      {
      }

      @Override
      public void componentHidden(ComponentEvent e)
      {
      }
    });
  }

  /**
   * Moves the divider back into the pane's minimum to maximum range and revalidates only when it
   * moved. The final check always acts on the bottom splitter, whatever pane is passed.
   */
  private void clampDivider(JSplitPane pane)
  {
    int min = pane.getMinimumDividerLocation();
    int max = pane.getMaximumDividerLocation();

    if (pane.getDividerLocation() < min)
    {
      pane.setDividerLocation(min);
      pane.revalidate();
    }
    else if (pane.getDividerLocation() > max)
    {
      pane.setDividerLocation(max);
      pane.revalidate();
    }
    // In view mode 1 the right side of the bottom splitter keeps a fixed width of 120
    if (view.getMode() == 1)
    {
      // With a maximum of 800 and a right side 100 wide, the divider moves to 681 so the right
      // side is 120 again.
      if (bottomSplitter.getRightComponent().getWidth() != 120)
      {
        bottomSplitter.setDividerLocation(bottomSplitter.getMaximumDividerLocation() - 120 + 1);
      }
    }
  }

  /**
   * Skips the refresh while no view exists, before buildView or after destroy.
   */
  public void updateSize()
  {
    if (null != view)
    {
      view.refreshView();
    }
  }

  /**
   * Clamps to the top splitter's range, e.g. min 50, max 400: 30 becomes 50, 450 becomes 400, 200
   * stays.
   */
  private void applyDividerLocation(int location)
  {
    int max = topSplitter.getMaximumDividerLocation();
    int min = topSplitter.getMinimumDividerLocation();
    int actual = location;
    if (actual < min)
    {
      actual = min;
    }
    else if (location > max)
    {
      actual = max;
    }
    topSplitter.setDividerLocation(actual);
  }

  /**
   * Snaps the divider to its maximum when it comes close to it.
   */
  private void updateResizeWeight(int location)
  {
    int max = topSplitter.getMaximumDividerLocation();
    if (location + 5 >= max)
    {
      applyDividerLocation(max);
      topSplitter.setResizeWeight(1.0);
    }
    else
    {
      topSplitter.setResizeWeight(0.0);
    }
  }

  /**
   * @return the photo viewer
   */
  public PhotoViewer getPhotoGrid()
  {
    return photoGrid;
  }

  @Override
  public JComponent getRootComponent()
  {
    return rootPanel;
  }

  /**
   * Runs under the lifecycle lock, so it cannot interleave with other work that takes the same
   * lock. The chosen index is sent first when connected, then the album at that index in the
   * loader's sub-albums is looked up.
   */
  private void applyAlbumSelection()
  {
    synchronized (lifecycle.getLock())
    {
      int selectedIndex = albumCombo.getSelectedIndex();
      if (photoStatus.isConnected())
      {
        photoStatus.sendInt(-1, selectedIndex);
      }
      Album album = (Album) albumLoader.getPropertyMap().getSubAlbums().get(selectedIndex);
      DataRecord item = album.getInfo();
      boolean isRoot = item.equals(RootNode.ROOT_INFO);
      if (null != currentAlbumTask)
      {
        // Picking the album already shown does nothing, except for the root entry, which is always
        // rebuilt.
        if (true == item.equals(currentAlbumTask.getPropertyMap().getInfo()))
        {
          if (false == isRoot)
          {
            return;
          }
        }
        currentAlbumTask.detach();
      }
      // The root entry is built from the source album data, other albums from their own record.
      if (true == isRoot)
      {
        currentAlbumTask = new ViewerPhotoGroup(view, albumData, item);
        currentAlbumTask.setPhotoViewer(photoGrid);
        releaseCurrentPhoto();
      }
      else
      {
        releaseCurrentPhoto();
        currentAlbumTask = new ViewerPhotoGroup(view, item);
        currentAlbumTask.setPhotoViewer(photoGrid);
        // An album with an "AlbumCover" value gets its parsed id as the group's filter.
        String coverKey = album.getString("AlbumCover");
        if (null != coverKey)
        {
          Duid duid = Duid.parse(coverKey);
          currentAlbumTask.setFilterDuid(duid);
        }
      }
      // The group gets the panel's router and binder before attach, the same order the album
      // loader uses in onStart.
      currentAlbumTask.setCommandRouter(getCommandRouter());
      currentAlbumTask.setBinder(getBinder());
      currentAlbumTask.attach();
      return;
    }
  }

  /**
   * Unbinds the photo's view before the photo itself; does nothing when no photo is shown.
   */
  private void releaseCurrentPhoto()
  {
    if (null == currentPhoto)
    {
      return;
    }
    CommandBinder binder = getBinder();
    binder.unbind(currentPhoto.getViewImage());
    binder.unbind(currentPhoto);
    currentPhoto = null;
  }

  /**
   * Shows a single record in the skin's album cover panel, replacing the photo shown there before.
   * Without that panel the call does nothing.
   */
  public void showPhoto(DataRecord info)
  {
    InstancePanel container = skinBuilder.getAlbumCoverPanel();
    if (null == container)
    {
      return;
    }
    CommandBinder binder = getBinder();
    releaseCurrentPhoto();
    // The photo and its view are each bound to their update and select methods and registered with
    // the binder, then released once placed.
    currentPhoto = new ViewerPhotoImage(0, info);
    currentPhoto.setCommandRouter(getCommandRouter());
    currentPhoto.setBinder(binder);
    binder.bind(currentPhoto, "getInUpdateProperty", "setOutSelectProperty");
    binder.register(currentPhoto);

    PhotoView photoView = currentPhoto.getViewImage();
    InstancePanel photoPanel = (InstancePanel) photoView.getPanel();
    ComponentBounds bounds = photoPanel.getFrameComponent().getBounds();
    // Skin bound expressions make the photo fill its container at any size.
    bounds.setX("0");
    bounds.setY("0");
    bounds.setWidth("parent.width");
    bounds.setHeight("parent.height");
    photoPanel.getFrameComponent().setSkinBounded(true);
    container.removeAll();
    container.add(photoPanel);
    photoPanel.setPreferredSize(container.getSize());
    skinBuilder.getSkinFrame().getSkinContentPane().resizeComponents(container);
    binder.bind(photoView, "getInUpdateView", "setOutSelectView");
    binder.register(photoView);
    currentPhoto.release();
    photoView.release();
  }

  /**
   * Built once on first use; later setSavePath calls no longer change this dialog's folder.
   */
  public FileTransferController getDownloadDialog()
  {
    if (null == downloadDialog)
    {
      downloadDialog = new FileTransferController( this);
      downloadDialog.setInstanceDataKey( "service.photo.download.location");
      String text = getString(PhotoSkinLocale.DOWNLOAD_MANAGER_DLG_TITLE_ID);
      downloadDialog.setFilterText(text);
      text = getString(PhotoSkinLocale.DOWNLOAD_MANAGER_DLG_SUBTITLE_ID);
      downloadDialog.setStatusText(text);
      downloadDialog.setFolder(savePath);
    }
    return downloadDialog;
  }

  /**
   * Uses the dialog's current folder if there is a dialog, otherwise the save path, otherwise the
   * photos folder from ensurePhotosFolder.
   */
  public String getDownloadPath()
  {
    String path = null;
    if (null != downloadDialog)
    {
      path = downloadDialog.getCurrentFolder();
    }
    else
    {
      path = savePath;
    }
    if ((null == path) || ( 0 == path.length()))
    {
      path = FileTransferController.ensurePhotosFolder(baseApi);
    }
    File fi = new File(path);
    // For a path missing on disk, the dialog is created if needed and asked to change folder, and
    // whatever folder it then holds is returned.
    if (false == fi.exists())
    {
      getDownloadDialog().changeFolder();
      path = downloadDialog.getCurrentFolder();
    }
    return path;
  }

  public void setSavePath(String savePath)
  {
    this.savePath = savePath;
  }

  public InstanceSplitter getBottomSplitter()
  {
    return bottomSplitter;
  }

  public JSplitPane getTopSplitter()
  {
    return topSplitter;
  }

  /**
   * @return the mode
   */
  public int getMode()
  {
    return mode;
  }

  /**
   * Sets the mode
   *
   * @param mode the mode to set
   *
   * @see #MODE_DEFAULT
   * @see #MODE_EMBEDDED
   */
  public void setMode(int mode)
  {
    this.mode = mode;
  }

  /**
   * Starts the lifecycle and then, in default mode only, creates the photo viewer that uses what
   * the view build set up.
   */
  public void reload()
  {
    lifecycle.start();
    if (mode != PhotoAlbumPanel.MODE_EMBEDDED)
    {
      createPhotoGrid();
    }
  }

  @Override
  protected Lifecycle getLifecycle()
  {
    return lifecycle;
  }

  /**
   * The check outside the lock is repeated inside it, so if two threads race only the one that
   * moves the state from 0 to 1 goes on; later calls return at once.
   */
  @Override
  public void destroy()
  {
    if (this.destroyState == 0)
    {
      synchronized (this)
      {
        if (this.destroyState == 0)
        {
          this.destroyState = 1;
        }
        else
        {
          return;
        }
      }
    }
    else if (this.destroyState == 1)
    {
      return;
    }
    // A panel whose view was never built has only the base class state to release.
    if (false == initialized)
    {
      super.destroy();
      return;
    }

    if (mode == MODE_EMBEDDED)
    {
      rootPanel.remove(skinDecorator);
    }
    hideMessageDialog();
    if (null != topSplitter)
    {
      // Listeners are removed before disposal so no divider or combo events reach the panel while
      // its fields are cleared.
      topSplitter.removePropertyChangeListener("dividerLocation", dividerListener);
    }
    if (null != albumCombo)
    {
      albumCombo.removeActionListener(actionHandler);
      albumCombo.removeAllItems();
      albumCombo = null;
    }
    // These objects are handed to the disposer together; the fields are then cleared, so any
    // getter called later returns null.
    Object[] buf = { downloadDialog, photoGrid, topSplitter, actionHandler, viewController, albumLoader,
        thumbnailTracker };
    Disposer.disposeAll(buf);
    rootPanel = null;
    topSplitter = null;
    downloadDialog = null;
    actionHandler = null;
    photoGrid = null;
    albumLoader = null;
    viewController = null;
    thumbnailSource = null;
    thumbnailTracker = null;
    currentAlbumTask = null;
    bottomSplitter = null;
    view = null;
    photoStatus = null;
    super.destroy();
  }

  /**
   * Selects the source album the panel was opened with. It waits while disabled, returns when no
   * source data is in the context, and defers while the album list is not ready yet.
   */
  public void applyPendingSelection()
  {
    if (false == this.enabledState)
    {
      return;
    }
    /**
     * Contains the source album information
     */
    RequestBuilder requestBuilder = lifecycle.getRequestBuilder();
    albumData = requestBuilder.resolve(new SourceName( null).getClass());
    if (null == albumData)
    {
      return;
    }
    // The first call inserts the source album into the loader's list; later calls select it.
    if (null == previewLoader)
    {
      // Wait until the album list is loaded; the index listener retries
      if (-1 == this.loadStatus || null == albumLoader || false == albumLoader.isReady())
      {
        pendingSelection = true;
        return;
      }
      previewLoader = new ViewerPhotoGroup(view, albumData, RootNode.ROOT_INFO);
      Album root = previewLoader.getPropertyMap();
      // One child record for the root, spanning loadStatus to loadStatus + 1, e.g. 3 to 4 when the
      // loader reported index 3, is sent to the loader's update list as a finished result.
      ChildDescriptor[] childDescrs = { new ChildDescriptor(root, RootNode.ROOT_INFO, loadStatus, loadStatus + 1) };
      NodeDescriptor descriptor = new NodeDescriptor(RootNode.ROOT_DUID, childDescrs);
      albumLoader.getInUpdateList().onUpdate(new AsyncResult(descriptor));
    }
    else
    {
      // Selects the last combo entry; a changed selection reaches applyAlbumSelection through the
      // combo listener, and an entry already selected is applied directly.
      Runnable task = new Runnable( )
      {
        @Override
        public void run()
        {
          int selectedIndex = albumCombo.getSelectedIndex();
          int last = albumCombo.getItemCount() - 1;
          if (selectedIndex != last)
          {
            albumCombo.setSelectedIndex(last);
          }
          else
          {
            applyAlbumSelection();
          }
        }
      };
      if (true == SwingUtilities.isEventDispatchThread())
      {
        task.run();
      }
      else
      {
        SwingUtilities.invokeLater(task);
      }
    }
    // Runs right after the task is scheduled, so off the event dispatch thread it may come before
    // the selection; view mode 3 is turned into mode 1.
    skinBuilder.setSearch(true);
    if (view.getMode() == 3)
    {
      view.setMode(1);
    }
  }

  /**
   * @param visible
   */
  public void setPanelVisible(boolean visible)
  {
    skinBuilder.getSyncStatusLabel().setVisible(visible);
  }

  /**
   * @param index
   */
  public void selectPhotoIndex(int index)
  {
    if (false == photoStatus.isConnected())
    {
      return;
    }
    photoStatus.sendFlag(index, true);
    syncStatus(index);
  }

  /**
   * @param index
   */
  public void syncStatus(int index)
  {
    int selectedAlbum = this.albumCombo.getSelectedIndex();
    if (selectedAlbum != -1)
    {
      photoStatus.sendInt(index, selectedAlbum);
    }

    // Item, rotation and visible region are sent only when the image size is known, in the same order
    // syncStatusAndPending uses.
    PhotoPanel panel = photoGrid.getPhotoView();
    if (panel != null && panel.getCropModel().hasSize())
    {
      DataRecord itemInfo = panel.getItemInfo();
      int offset = panel.getCropModel().getRotation();
      ImageId position = panel.getPanState().getCurrentImage();
      photoStatus.sendItem(-1, itemInfo);
      photoStatus.sendOption(-1, offset);
      photoStatus.sendImage(-1, position);
    }
  }

  /**
   * An index outside the combo's items, e.g. 3 with three items, is left stored but not applied; a
   * valid one is selected, which in default mode reaches applyAlbumSelection through the combo
   * listener.
   */
  private void applyPendingIndex()
  {
    if ((pendingIndex < 0) || (pendingIndex >= albumCombo.getItemCount()))
    {
      return;
    }
    albumCombo.setSelectedIndex(pendingIndex);
    pendingIndex=-1;
  }

  /**
   * @param index
   */
  public void setPendingIndex(int index)
  {
    this.pendingIndex = index;
    applyPendingIndex();
  }

  /**
   * Applied at once, without waiting for the viewer to be initialized.
   */
  private void applyPendingItem()
  {
    if (null != pendingItem)
    {
      thumbnailTracker.restoreDivider();
      photoGrid.loadItem(pendingItem);
      pendingItem = null;
    }
  }

  /**
   * @param info
   */
  public void setPendingItem(DataRecord info)
  {
    // A new item drops any pending rotation and region, which belonged to the previous item.
    this.pendingItem = info;
    this.pendingPosition =- 1;
    this.pendingImage = null;
    applyPendingItem();
  }

  /**
   * Waits until the viewer is initialized; syncStatusAndPending tries again. Rotates by the
   * difference, e.g. current rotation 1 and wanted 3 rotates by 2; an equal rotation does nothing.
   */
  private void applyPendingPosition()
  {
    if ((this.pendingPosition == -1) || (false==photoGrid.isInitialized()))
    {
      return;
    }
    thumbnailTracker.restoreDivider();
    PhotoPanel panel = photoGrid.getPhotoView();
    int offset = panel.getCropModel().getRotation();
    int desiredPosition = this.pendingPosition;
    int length = desiredPosition - offset;
    if (length != 0)
    {
      photoGrid.rotateImage(length, true);
    }
    this.pendingPosition = -1;
  }

  /**
   * Waits until the viewer is initialized, then shows the stored region once and clears it.
   */
  private void applyPendingImage()
  {
    if ((null == pendingImage) || (false==photoGrid.isInitialized()))
    {
      return;
    }
    thumbnailTracker.restoreDivider();
    PhotoPanel panel = photoGrid.getPhotoView();
    panel.getPanState().showRegion(pendingImage);
    pendingImage = null;
  }

  /**
   * @param position
   */
  public void setPendingPosition(int position)
  {
    this.pendingPosition = position;
    this.pendingImage = null;
    applyPendingPosition();
  }

  /**
   * @param image
   */
  public void setPendingImage(ImageId image)
  {
    this.pendingImage = image;
    applyPendingImage();
  }

  /**
   * Sends item, rotation and region in the same order as syncStatus, then applies pending rotation
   * before pending region.
   */
  public void syncStatusAndPending()
  {
    if (this.photoStatus.isConnected())
    {
      PhotoPanel panel = photoGrid.getPhotoView();
      DataRecord itemInfo = panel.getItemInfo();
      int offset = panel.getCropModel().getRotation();
      ImageId position = panel.getPanState().getCurrentImage();
      photoStatus.sendItem(-1, itemInfo);
      photoStatus.sendOption(-1, offset);
      photoStatus.sendImage(-1, position);
    }
    applyPendingPosition();
    applyPendingImage();
  }

  /**
   * Hiding the dialog lets DialogHideListener clear the field.
   */
  private void hideMessageDialog()
  {
    if (messageDialog != null)
    {
      messageDialog.hide();
    }
  }

  public void showErrorMessage()
  {
    showMessage(PhotoSkinLocale.MSG_IN_CONTROL_ID);
  }

  public void showWarningMessage()
  {
    showMessage(PhotoSkinLocale.MSG_UNDER_CONTROL_ID);
  }

  public void showInfoMessage()
  {
    showMessage(PhotoSkinLocale.MSG_NO_CONTROL_ID);
  }

  /**
   * @param id the message text id
   */
  private final void showMessage(Integer id)
  {
    hideMessageDialog();
    SkinAPI api = getSkinApi();
    String message = PhotoSkinLocale.get(api, id);
    String title = PhotoSkinLocale.get(api, PhotoSkinLocale.MSG_TITLE_CONTROL_ID);
    messageDialog = CommonDialog.createMessageDialog(api, skinBuilder.getSkinFrame().getFrame(), title, message);
    messageDialog.show(0, new DialogHideListener( null));
  }

  /**
   * A repeated value changes nothing; otherwise combo, controller, menu and viewer all follow the
   * new state.
   */
  public void setEnabledState(boolean state)
  {
    if (state == this.enabledState)
    {
      return;
    }
    this.enabledState = state;
    albumCombo.setEnabled(state);
    viewController.setActive(state);
    view.setMenuEnabled(state);
    photoGrid.setActive(state);
  }

  public boolean isEnabledState()
  {
    return enabledState;
  }

  public ViewerPhotoGroup getCurrentAlbumTask()
  {
    return currentAlbumTask;
  }

  /**
   * Hands the records of all photos now in the slideshow to the viewer as its photo list.
   */
  public void collectSelectedItems()
  {
    List<DataRecord> items = new LinkedList<DataRecord>();
    List<ViewerPhotoImage> photos = (List<ViewerPhotoImage>) viewController.getSlideShow().getPhotos();
    for (ViewerPhotoImage photo : photos)
    {
      items.add(photo.getProperties().getInfo());
    }
    photoGrid.setPhotoList(items);
  }

  /**
   * Safe to call after destroy has cleared the combo; an empty combo is left unchanged.
   */
  public void selectFirstAlbum()
  {
    if (null == albumCombo)
    {
      return;
    }
    if (albumCombo.getItemCount() > 0)
    {
      albumCombo.setSelectedIndex(0);
    }
  }

  public int getPageIndex()
  {
    return this.viewController.getItemModel().getMode();
  }

  /**
   * Keeps the top splitter's resize weight in step with each divider move; the new value is the
   * location as an Integer.
   */
  protected class DividerLocationListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      Object val = evt.getNewValue();
      int location = (Integer) val;
      updateResizeWeight( location);
    }
  }

  private class AlbumSelectionListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      applyAlbumSelection();
    }
  }

  /**
   * Receives the index from the album loader. Index 0 also opens a URL from the client API, with a
   * bad URL only printed; every index is then stored and a deferred selection is retried once.
   */
  private class DownloadStatusHandler implements ViewerPhotoGroup.IndexListener
  {
    @Override
    public void onIndexSelected(int index)
    {
      if (0 == index)
      {
        ClientAPI api = lifecycle.getRequestBuilder().resolve(ClientAPI.class);
        URL url;
        try
        {
          url = UrlHelper.createUrl(api);
          UrlHelper.showUrl( PhotoAlbumPanel.this.rootPanel, PhotoAlbumPanel.this.skinBuilder.getSkinFrame().getFrame(), url);
        }
        catch (MalformedURLException ex)
        {
          ex.printStackTrace();
        }
      }

      PhotoAlbumPanel.this.loadStatus = index;
      if (true == PhotoAlbumPanel.this.pendingSelection)
      {
        PhotoAlbumPanel.this.pendingSelection = false;
        applyPendingSelection();
      }
    }
  }

  /**
   * Passes the hide on to an optional delegate, then forgets the panel's dialog only when the
   * hidden one is that dialog.
   */
  private class DialogHideListener implements IHideListener
  {
    private final IHideListener delegate;

    public DialogHideListener(IHideListener delegate)
    {
      this.delegate = delegate;
    }

    @Override
    public void hidden(AbstractShowable showable)
    {
      if (null != delegate)
      {
        delegate.hidden(showable);
      }
      if (showable == messageDialog)
      {
        messageDialog = null;
      }
    }
  }

  private class PanelLifecycle extends BaseLifecycle
  {
    /**
     * Separate from the panel's own destroy state; onStart's queued attach reads it.
     */
    private int destroyState = 0;

    @Override
    protected LifecycleContext createPanelContext()
    {
      return new DefaultLifecycleContext( this)
      {
        @Override
        public LifecycleState onCreate()
        {
          // The combo listener must exist before buildView registers it.
          if (mode != MODE_EMBEDDED)
          {
            initActionHandler();
          }
          RequestBuilder requestBuilder = PanelLifecycle.this.getRequestBuilder();
          viewUpdater = requestBuilder.resolve(ViewerSettings.class);
          if (null != viewUpdater)
          {
            viewUpdater.setViewer(PhotoAlbumPanel.this);
            setHost( viewUpdater);
          }
          buildView();
          return super.onCreate();
        }

        @Override
        public LifecycleState onStart()
        {
          if (mode != PhotoAlbumPanel.MODE_EMBEDDED)
          {
            // Builds the loader for the combo's album list, wired before it is attached.
            albumLoader = new ViewerPhotoGroup(albumCombo, RootNode.ROOT_INFO);
            albumLoader.setBinder(PanelLifecycle.this.getBinder());
            albumLoader.setCommandRouter(PanelLifecycle.this.getCommandRouter());
            albumLoader.setIndexListener(new DownloadStatusHandler());
            Runnable buf= new Runnable()
            {
              @Override
              public void run()
              {
                // The attach is queued on the event dispatch thread and skipped if the lifecycle
                // was destroyed in the meantime.
                if (1 == PanelLifecycle.this.destroyState)
                {
                  return;
                }
                albumLoader.attach();
              }
            };
            SwingUtilities.invokeLater( buf);
          }
          return super.onStart();
        }

        @Override
        public LifecycleState onStop()
        {
          // The album task and the album loader are each detached here when they exist.
          if (null != currentAlbumTask)
          {
            currentAlbumTask.detach();
          }
          if (null != albumLoader)
          {
            albumLoader.detach();
          }
          if (null != photoGrid)
          {
            photoGrid.closePhoto();
          }
          return super.onStop();
        }
      };
    }

    /**
     * Runs once, as in the panel, then destroys the lifecycle base and the panel; a second call
     * returns at once, so calls that run back into one another end there.
     */
    @Override
    public void destroy()
    {
      if (destroyState == 0)
      {
        synchronized (this)
        {
          if (destroyState == 0)
          {
            // Set intermediate status:
            destroyState = 1;
          }
          else
          {
            return;
          }
        }
      }
      else if (destroyState == 1)
      {
        return;
      }
      super.destroy();
      PhotoAlbumPanel.this.destroy();
    }
  }
}
