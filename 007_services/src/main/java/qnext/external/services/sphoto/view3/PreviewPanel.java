/*
 * Specializes the photo view panel for a viewer skin with thumbnails, a preview pane and a slide
 * show. setMode moves between these modes by resizing the bottom splitter and switching the view's
 * layout. It also stops or keeps playback and, after a slide show, reselects the photo that was
 * shown. The popup menu is built from skin menu items and one listener of a static nested class
 * that routes each click back to this panel through its owner field. Download and properties
 * requests go to the host's ViewerActions, and rotation goes to rotateSelected.
 */
package qnext.external.services.sphoto.view3;

import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.SkinMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import qnext.external.services.common.context.app.AppContext;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.common.gui.skin.SkinHelper;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.core.PhotoSettings;
import qnext.external.services.sphoto.photoview.PhotoViewPanel;
import qnext.external.services.sphoto.photoview.ThumbnailView;
import qnext.external.services.sphoto.viewer.ViewerActions;
import qnext.external.services.sphoto.viewer.ViewerSkin;

public abstract class PreviewPanel extends PhotoViewPanel
{
	public PreviewPanel(AppContext context)
	{
		super(context, false);

		// The context's view must be a ViewerSkin; it serves as the host for the scroll pane,
		// combo box, actions and viewer mode.
		photoHost = (ViewerSkin)context.getView();
		initView();
	}

	@Override
	public void reset()
	{
		// Unless thumbnails are configured as the start mode, a reset opens the preview (mode 1)
		// instead of running the base reset.
		if (PhotoSettings.START_IN_THUMBNAILS_MODE == false)
			setMode(1);
		else
			super.reset();
	}

	/** Viewing the chosen item (a click in the preview, a double click, Enter, View image) shows it in the zoom view. */
	@Override
	public void flushCache()
	{
		super.flushCache();
		((ViewerActions)photoHost.getActions()).showInZoomView();
	}

	@Override
	protected ViewSkin getSkin() { return skinContext.getView(); }

	@Override
	public ThumbnailView createView()
	{
		InstanceScrollPane pane = photoHost.getThumbnailScrollPane();
		return new ThumbnailView(pane, skinContext, true, true);
	}

	@Override
	public boolean accepts(Object item)
	{
		return true;
	}

	public JComboBox getPreviewCombo()
	{
		return photoHost.getComboBox();
	}

	public void rotateSelected(int degree)
	{
		// The grid's current photo is looked up once, so the grid view is rotated at most once,
		// for the first selected photo with the same Duid.
		PhotoViewer photoGrid = ((PhotoAlbumPanel)skinContext).getPhotoGrid();
		ViewerPhotoImage currentPhoto = photoGrid.getPhotoProperties();
		Duid currentDuid = null;
		if ( null != currentPhoto )
		{
			currentDuid = currentPhoto.getProperties ().getDuid();
		}
		for (Object o : getSelectedPhotos())
		{
			ViewerPhotoImage aPhoto = (ViewerPhotoImage) o;
			// Every selected photo receives the angle through setPageIndex, whether or not it is
			// the one shown.
			aPhoto.setPageIndex(degree);
			if (null != currentDuid && true == aPhoto.getProperties ().getDuid().equals (currentDuid))
			{
				photoGrid.rotateView( degree );
				currentDuid = null;
			}
		}
	}

	@Override
	public void onPopupBuild(JPopupMenu popup)
	{
		SkinMenu skinMenu = skinContext.getSkinApi().getUtility().getSkinMenu();
		// The listener must point at this panel before any item it handles can be clicked.
		menuActionListener.owner = this;

		viewImageItem = skinMenu.constructMenuItem("Photo.MenuItem.ViewImage", null, menuActionListener, popup, 0);
		slideShowItem = skinMenu.constructMenuItem("Photo.MenuItem.SlideShow", null, menuActionListener, popup, 0);

		skinMenu.addSeparator(popup);
		addSelectionMenuItems(popup);
		DrmSettings settings = (DrmSettings)((AppContext)skinContext).getController().getRegistry().get(new DrmSettings().getClass());
		// With DRM active the two download items are never created and stay null, which
		// onPopupPrepare and the listener allow for.
		if (!settings.isDrmActive())
		{
			skinMenu.addSeparator(popup);
			saveReducedItem = skinMenu.constructMenuItem("Photo.MenuItem.SaveReducedImages", null, menuActionListener, popup, 0);
			downloadOriginalsItem = skinMenu.constructMenuItem("Photo.MenuItem.DownloadOriginals", null, menuActionListener, popup, 0);
		}
		skinMenu.addSeparator(popup);
		rotateClockwiseItem = skinMenu.constructMenuItem("Photo.MenuItem.RotateClockwise", null, menuActionListener, popup, 0);
		rotateCounterClockwiseItem = skinMenu.constructMenuItem("Photo.MenuItem.RotateCounterClockwise", null, menuActionListener, popup, 0);

		skinMenu.addSeparator(popup);
		propertiesItem = skinMenu.constructMenuItem("Photo.MenuItem.Properties", null, menuActionListener, popup, 0);
	}

	@Override
	public void onPopupPrepare()
	{
		// enable popup menu items only when required

		List photos = getPhotos();
		// Slide show and download items need at least one photo in the panel, and the remaining
		// items need at least one selected photo; a null list counts as empty.
		boolean enableSelectionFeatures = photos != null && 0 < photos.size();

		slideShowItem.setEnabled(enableSelectionFeatures);
		if (downloadOriginalsItem != null)
			downloadOriginalsItem.setEnabled(enableSelectionFeatures);
		if (saveReducedItem != null)
			saveReducedItem.setEnabled(enableSelectionFeatures);

		photos = getSelectedPhotos();
		enableSelectionFeatures = photos != null && 0 < photos.size();

		rotateClockwiseItem.setEnabled(enableSelectionFeatures);
		rotateCounterClockwiseItem.setEnabled(enableSelectionFeatures);
		propertiesItem.setEnabled(enableSelectionFeatures);
		viewImageItem.setEnabled(enableSelectionFeatures);
	}

	@Override
	public void setMode(int mode)
	{
		final int previousMode = getMode();
		if (previousMode == mode)
			return;

		final int mode1 = mode;

		// The previous mode is captured before the change; the layout is applied before the base
		// mode changes, and the selection sync runs last, once the new mode is set.
		SkinHelper.invoke(
			new Runnable()
			{
				public void run() 
				{
					applyViewLayout(mode1);
					PreviewPanel.super.setMode(mode1);
					syncSelectionAfterSlideshow(previousMode, mode1);
				}  
			}
		);
	}

	// modes: 0 thumbnails, 1 preview, 3 slideshow
	private void applyViewLayout(int createViewMode)
	{
		JSplitPane splitter = ((PhotoAlbumPanel)skinContext).getBottomSplitter();
		if (createViewMode == 0)
		{
			splitter.setDividerLocation(0.0);
			splitter.setResizeWeight(0.0);
			// Any playing slide show stops, and resize weight 0 gives any extra splitter space to
			// the right side.
			view.setLayoutMode(1);
			if (null != slideShowModel)
				slideShowModel.setPlaying (false);
			photoHost.setViewerMode("ThumbnailsView");
		}
		else
		{
			// Every mode other than 0 uses layout mode 2; modes other than 1 and 3 leave the
			// splitter unchanged.
			view.setLayoutMode (2);
			if (createViewMode == 1)
			{
				try {
					// The divider sits PREVIEW_SPLITTER_WIDTH pixels from the right edge, e.g. 880
					// for a 1000 pixel wide splitter, and weight 1.0 gives further growth to the
					// left side.
					splitter.setDividerLocation(splitter.getWidth() - PREVIEW_SPLITTER_WIDTH);
				}
				catch (NumberFormatException e) {
					splitter.setDividerLocation(PREVIEW_SPLITTER_WIDTH);
				}
				splitter.setResizeWeight(1.0);

				if (null != slideShowModel)
					slideShowModel.setPlaying(false);
				photoHost.setViewerMode("PreviewView");
			}
			else if (createViewMode == 3)
			{
				// The divider goes to the full width, and playback is left as it is.
				splitter.setDividerLocation(splitter.getWidth());
				splitter.setResizeWeight(1.0);
				photoHost.setViewerMode("Slideshow");
			}
		}
	}

	private void syncSelectionAfterSlideshow(int lastViewMode, int createViewMode)
	{
		// Runs only for a change from slide show (3) to preview (1) with a slide show model
		// present.
		if (createViewMode == 1 && null != slideShowModel && lastViewMode == 3)
		{
			//after leaving the slideshow for the preview, select the current photo in the view, if it exists there
			Object currentPhoto = slideShowModel.getCurrentItem();
			if (currentPhoto != null)
			{
				DataRecord cpDr = ((ViewerPhotoImage)currentPhoto).getDataItem();
				ViewerPhotoImage photoWithLastInvalidateTime = null;
				List photos = getPhotos();
				for (Object photo1 : photos)
				{
					ViewerPhotoImage photo = (ViewerPhotoImage) photo1;
					DataRecord dr = photo.getDataItem();
					// Records are matched with equals, and the first match wins.
					if (dr.equals(cpDr)) {
						photoWithLastInvalidateTime = photo;
						break;
					}
				}

				//if a photo was found, select it
				if (null != photoWithLastInvalidateTime) {
					currentView.setFocusedItem(photoWithLastInvalidateTime);
					((PhotoAlbumPanel)skinContext).getPhotoGrid().setCurrentItem(cpDr);
				}
			}
		}
	}

	/** Play starts the slide show where none is shown and plays it; Pause stops it. */
	public void playPause()
	{
		// A slide show is requested first unless one exists and is showing; the playing flag is
		// then flipped on whatever model exists.
		if (null == slideShowModel || 3 != getMode())
			onSlideShowRequested();
		if (null != slideShowModel)
			slideShowModel.setPlaying(!slideShowModel.isPlaying());
	}

	public void setPreviewVisible(final boolean visible)
	{
		final Runnable updatePreview =
			new Runnable()
			{
				public void run()
				{
					photoHost.setSearchEmpty(visible);
				}
			};

		// Both steps are queued on the event thread, and the host update is queued again from
		// inside the first task, so it runs after the mode switch has been requested.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run()
				{
					if (visible)
						setMode(0);

					SwingUtilities.invokeLater(updatePreview);
				}
			}
		);
	}

	@Override
	public void destroy()
	{
		// The listener's link to this panel is cleared before the base class tears down.
		menuActionListener.owner = null;
		super.destroy();
	}

	private static class MenuActionListener implements ActionListener
	{
		/**
		 * Set by onPopupBuild and cleared by destroy.
		 */
		public PreviewPanel owner;

		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			// Items are matched by identity; null items from a popup built with DRM active never
			// equal a real event source.
			if (source == owner.viewImageItem)
				owner.flushCache();
			else if (source == owner.slideShowItem)
				owner.onSlideShowRequested();
			else if (source == owner.saveReducedItem)
			{
				((ViewerActions)owner.photoHost.getActions()).
					downloadPhotos(null, false);
			}
			else if (source == owner.downloadOriginalsItem)
			{
				((ViewerActions)owner.photoHost.getActions()).
					downloadPhotos(null, true);
			}
			else if (source == owner.propertiesItem)
			{
				((ViewerActions)owner.photoHost.getActions()).
					showProperties (null);
			}
			else if (source == owner.rotateClockwiseItem)
				owner.rotateSelected(90);

			else if (source == owner.rotateCounterClockwiseItem)
				owner.rotateSelected(-90);
		}
	}

	private ViewerSkin photoHost;

	private final MenuActionListener menuActionListener = new MenuActionListener();

	protected JMenuItem viewImageItem;
	protected JMenuItem slideShowItem;
	protected JMenuItem propertiesItem;
	protected JMenuItem downloadOriginalsItem;
	protected JMenuItem saveReducedItem;
	protected JMenuItem rotateClockwiseItem;
	protected JMenuItem rotateCounterClockwiseItem;

	/**
	 * Pixels kept for the preview pane when preview mode places the divider.
	 */
	private static final int PREVIEW_SPLITTER_WIDTH = 120;

	private static final String PREVIEW_SPLITTER_LOCATION_KEY = "Photo.Client.PreviewMainSplitterLocation";
}
