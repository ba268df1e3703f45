/*
 * Binds the viewer toolbar's split buttons to popup menus and keeps the buttons' enabled state in
 * step with the photos shown. The constructor casts the app's view to the toolbar skin.
 * bindButtons then builds a PreviewPanel whose refreshDisplay calls back into update, makes it the
 * photo panel, and attaches listeners to the toolbar's drop-down halves. Each listener builds a
 * fresh popup on every click, fills it from the current state, widens it to span both halves and
 * shows it below the main button. setActive gates update, and destroy runs at most once, disposing
 * the preview panel and detaching the listeners.
 */
package qnext.external.services.sphoto.view3;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinMenu;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import qnext.external.services.common.context.app.AppContext;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.photoview.PhotoActionBinder;
import qnext.external.services.sphoto.photoview.PhotoViewPanel;
import qnext.external.services.sphoto.slideshow.PhotoViewKeys;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.viewer.ViewerActions;
import qnext.external.services.sphoto.viewer.ViewerSkin;

public class ViewerMenuController extends PhotoActionBinder implements Disposable
{
	/**
	 * The application's view, cast to ViewerSkin; it supplies every button the menus hang on and
	 * the ViewerActions the menu items call.
	 */
	private ViewerSkin toolbar;

	private PreviewPanel slideShow;

	private InstanceMenuItem saveViewItem;

	private InstanceMenuItem saveReducedItem;

	private InstanceMenuItem downloadOriginalsItem;

	private InstanceMenuItem downloadManagerItem;

	private InstanceMenuItem slideShowAllItem;

	private InstanceMenuItem slideShowSelectedItem;

	/**
	 * Kept in fields so that a repeated attach call reuses the same listener and destroy can
	 * remove exactly what was added.
	 */
	private ActionListener viewPopupListener;

	private ActionListener downloadPopupListener;

	private ActionListener slideShowPopupListener;

	/**
	 * While false, update returns at once, so a refresh from the preview panel can't re-enable
	 * buttons that setActive(false) turned off.
	 */
	private boolean active = true;

	public ViewerMenuController(AppContext appContext)
	{
		super(appContext);
		toolbar = (ViewerSkin) appContext.getView();
		// A failure while binding is printed and swallowed, so the controller is still built,
		// possibly with only some of its menus attached.
		try
		{
			bindButtons();
		}
		catch (Exception xcpt)
		{
			xcpt.printStackTrace();
		}
	}

	@Override
	protected void bindButtons() throws Exception
	{
		super.bindButtons();
		// refreshDisplay is routed to update, so any redisplay of the preview panel re-evaluates
		// the toolbar's enabled state.
		this.slideShow = new PreviewPanel((AppContext) this.skin)
		{
			@Override
			public void refreshDisplay()
			{
				ViewerMenuController.this.update();
			}
		};
		// The Select popup calls its selection-menu methods on photoPanel, and this is also the
		// object getItemModel returns.
		this.photoPanel = this.slideShow;
		installPopup();
		attachDownloadPopup();
		attachViewPopup();
		attachSlideShowPopup();
	}

	private void addViewMenuItems(JComponent popup)
	{
		SkinMenu menu = this.skin.getSkinApi().getUtility().getSkinMenu();
		// One listener serves all four items and dispatches on the identity of the event source;
		// this works because each construct call below stores its item in the field the listener
		// compares against.
		ActionListener lstnr = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object source = e.getSource();
				if (source == ViewerMenuController.this.saveViewItem)
				{
					((ViewerActions) ViewerMenuController.this.toolbar.getActions()).saveView();
				}
				else if (source == ViewerMenuController.this.saveReducedItem)
				{
					((ViewerActions) ViewerMenuController.this.toolbar.getActions()).downloadPhotos(null, false);
				}
				else if (source == ViewerMenuController.this.downloadOriginalsItem)
				{
					((ViewerActions) ViewerMenuController.this.toolbar.getActions()).downloadPhotos(null, true);
				}
				else if (source == ViewerMenuController.this.downloadManagerItem)
				{
					((ViewerActions) ViewerMenuController.this.toolbar.getActions()).hideView();
				}
			}
		};

		// Save View is added only when the item model's mode is 1, and is enabled only if the grid
		// holds a photo; here this.skin must be a PhotoAlbumPanel.
		if (1 == this.getItemModel().getMode())
		{
			this.saveViewItem = menu.constructMenuItem("Photo.MenuItem.SaveView", null, lstnr, popup, 0);

			// View->enabled if there are any photos...
			boolean flag = ((PhotoAlbumPanel) this.skin).getPhotoGrid().hasPhoto();
			this.saveViewItem.setEnabled(flag);
		}

		// Download items are only offered when DRM is not active
		Class drmClass = new DrmSettings().getClass();
		// DRM settings are looked up as a context service keyed by the DrmSettings class; the new
		// instance only supplies that class.
		DrmSettings drm = (DrmSettings) ((AppContext) this.skin).getContext().getService(drmClass);
		// With DRM active, neither the two download entries, the separator nor the
		// download-manager entry is added.
		if (!drm.isDrmActive())
		{
			this.saveReducedItem = menu.constructMenuItem("Photo.MenuItem.SaveReducedImages", null, lstnr, popup, 0);
			this.downloadOriginalsItem = menu.constructMenuItem("Photo.MenuItem.DownloadOriginals", null, lstnr, popup, 0);
			menu.addSeparator(popup);
			this.downloadManagerItem = menu.constructMenuItem("Photo.MenuItem.ShowDownloadManager", null, lstnr, popup, 0);
		}

	}

	private void addSlideShowMenuItems(JComponent popup)
	{
		PhotoViewKeys keys = (PhotoViewKeys) this.toolbar.getSkinBinding();
		SkinMenu menu = this.skin.getSkinApi().getUtility().getSkinMenu();
		ActionListener lstnr = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object source = e.getSource();
				if (source == ViewerMenuController.this.slideShowAllItem)
				{
					ViewerMenuController.this.slideShow.playSlideShow(false);
				}
				else if (source == ViewerMenuController.this.slideShowSelectedItem)
				{
					ViewerMenuController.this.slideShow.playSlideShow(true);
				}
			}
		};
		this.slideShowAllItem = menu.constructMenuItem("Photo.MenuItem.SlideShowAll", null, lstnr, popup, 0);
		this.slideShowSelectedItem = menu.constructMenuItem("Photo.MenuItem.SlideShowSelected", null, lstnr, popup, 0);

		// there are no other items on this menu!
		List selected = this.slideShow.getSelectedPhotos();
		List photos = this.slideShow.getPhotos();
		int photoCt = (photos == null ? 0 : photos.size());
		int selectedCt = (selected == null ? 0 : selected.size());
		this.slideShowAllItem.setEnabled(photoCt > 0);
		this.slideShowSelectedItem.setEnabled(selectedCt > 0 && photoCt > 0);
	}

	/**
	 * Adds a popup menu to the "Download" button.
	 */
	protected void attachViewPopup()
	{
		// Wires the Download split button: a click on its drop-down half opens the save/download
		// popup, anchored at the main button.
		final AbstractButton button = this.toolbar.getDownloadButton();
		final AbstractButton menu = this.toolbar.getDownloadSelectButton();
		if (null == button)
		{
			return;
		}

		// The listener is created only once and then reused.
		if (null == this.viewPopupListener)
		{
			this.viewPopupListener = new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					SkinMenu utility = ViewerMenuController.this.skin.getSkinApi().getUtility().getSkinMenu();
					SkinPopupMenu popup = new SkinPopupMenu();
					utility.initializePopup(popup);
					addViewMenuItems(popup);
					
					// Adjust the preferred size of the popup to match the min width of the two buttons.
					int minWidth = button.getWidth() + menu.getWidth();
					Dimension prefSize = popup.getPreferredSize();
					if ((int) (prefSize.getWidth()) < minWidth)
					{
						popup.setPreferredSize(new Dimension(minWidth, (int) (prefSize.getHeight())));
					}
					// The popup opens at x 0 and y equal to the button height, just under the main
					// button's lower edge.
					popup.show(button, 0, button.getHeight());
				}
			};
		}

		menu.addActionListener(this.viewPopupListener);
	}

	/**
	 * Adds a popup menu to the "Select" button.
	 */
	protected void attachDownloadPopup()
	{
		// Wires the Select split button; the popup's entries and their enabled state come from
		// photoPanel.
		final AbstractButton button = this.toolbar.getSelectButton();
		final AbstractButton menu = this.toolbar.getSelectSelectButton();
		if (null == button)
		{
			return;
		}

		if (null == this.downloadPopupListener)
		{
			this.downloadPopupListener = new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					SkinPopupMenu popup = new SkinPopupMenu();
					ViewerMenuController.this.skin.getSkinApi().getUtility().getSkinMenu().initializePopup(popup);
					ViewerMenuController.this.photoPanel.addSelectionMenuItems(popup);
					ViewerMenuController.this.photoPanel.updateSelectionMenuItems();
					
					// Adjust the preferred size of the popup to match the min width of the two buttons.
					int minWidth = button.getWidth() + menu.getWidth();
					Dimension prefSize = popup.getPreferredSize();
					if ((int) (prefSize.getWidth()) < minWidth)
					{
						popup.setPreferredSize(new Dimension(minWidth, (int) (prefSize.getHeight())));
					}
					popup.show(button, 0, button.getHeight());
				}
			};
		}

		menu.addActionListener(this.downloadPopupListener);
	}

	/**
	 * Add a popup menu to the "Slideshow" button. 
	 */
	protected void attachSlideShowPopup()
	{
		// Wires the Slideshow split button to the play-all and play-selected popup.
		final AbstractButton button = this.toolbar.getSlideshowButton();
		final AbstractButton menu = this.toolbar.getSlideshowSelectButton();
		if (null == button)
		{
			return;
		}

		if (null == this.slideShowPopupListener)
		{
			this.slideShowPopupListener = new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					SkinPopupMenu popup = new SkinPopupMenu();
					ViewerMenuController.this.skin.getSkinApi().getUtility().getSkinMenu().initializePopup(popup);
					addSlideShowMenuItems(popup);
					
					// Adjust the preferred size of the popup to match the min width of the two buttons.
					int minWidth = button.getWidth() + menu.getWidth();
					Dimension prefSize = popup.getPreferredSize();
					if ((int) (prefSize.getWidth()) < minWidth)
					{
						popup.setPreferredSize(new Dimension(minWidth, (int) (prefSize.getHeight())));
					}
					popup.show(button, 0, button.getHeight());
				}
			};
		}

		menu.addActionListener(this.slideShowPopupListener);
	}

	public void setActive(boolean value)
	{
		// Setting the current value again does nothing, so neither update nor disableButtons
		// reruns.
		if (value == this.active)
		{
			return;
		}
		this.active = value;
		if (value)
		{
			update();
		}
		else
		{
			disableButtons();
		}
	}

	@Override
	public void update()
	{
		if (!this.active)
		{
			return;
		}
		// The inherited update runs first. Then the toolbar's buttons follow the photo count:
		// enabled with 1 or more photos, disabled with none or a null list.
		super.update();

		List photos = this.slideShow.getPhotos();
		int photoCt = (photos != null ? photos.size() : 0);
		this.toolbar.setButtonsEnabled(0 < photoCt);
	}

	@Override
	public PhotoViewPanel getItemModel()
	{
		return this.slideShow;
	}

	/**
	 * Also disables the download and select buttons.
	 */
	@Override
	public void disableButtons()
	{
		// After the inherited disabling, both halves of the Download and Select split buttons are
		// turned off as well.
		super.disableButtons();

		AbstractButton button = this.toolbar.getDownloadButton();
		AbstractButton menu = this.toolbar.getDownloadSelectButton();
		button.setEnabled(false);
		menu.setEnabled(false);

		button = this.toolbar.getSelectButton();
		menu = this.toolbar.getSelectSelectButton();
		button.setEnabled(false);
		menu.setEnabled(false);
	}

	public PreviewPanel getSlideShow()
	{
		return this.slideShow;
	}

	/**
	 * Starts at 0 and becomes 1 when destroy first runs; later calls return early.
	 */
	private int destroyState = 0;
	@Override
	public void destroy()
	{
		// Double-checked: the unlocked read skips the lock once destroyed, and the lock lets only
		// one thread move the state from 0 to 1 and go on to tear down.
		if (destroyState == 0)
		{
			synchronized (this)
			{
				if (destroyState == 0)
				{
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

		// The preview panel is disposed first. Then each drop-down half that exists has the
		// listener attached to it removed.
		Disposer.disposeAll(new Object[] { this.slideShow });
		AbstractButton button = this.toolbar.getDownloadSelectButton();
		if (null != button)
		{
			button.removeActionListener(this.viewPopupListener);
		}
		button = this.toolbar.getSelectSelectButton();
		if (null != button)
		{
			button.removeActionListener(this.downloadPopupListener);
		}
		button = this.toolbar.getSlideshowSelectButton();
		if (null != button)
		{
			button.removeActionListener(this.slideShowPopupListener);
		}
	}

}
