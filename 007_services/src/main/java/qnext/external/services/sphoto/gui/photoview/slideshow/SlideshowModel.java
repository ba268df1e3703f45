package qnext.external.services.sphoto.gui.photoview.slideshow;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.Timer;

import qnext.external.services.common.gui.SkinnedPanel;
import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.album.AlbumItem;
import qnext.external.services.sphoto.album.image.ImageLoaderHolder;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.core.gui.photoview.ControllerHost;
import qnext.external.services.sphoto.core.photoview.model.PhotoModel;
import qnext.external.services.sphoto.photo.view.slideshow.SlideShowData;
import qnext.external.services.sphoto.photoview.PhotoViewPanel;
import qnext.external.services.sphoto.photoview.ThumbnailView;
import qnext.external.services.sphoto.slideshow.SlideshowPanel;
import qnext.external.services.sphoto.thumbnail.view.SlideShowImagePanel;
import qnext.external.services.sphoto.view3.PhotoController;
import qnext.external.services.sphoto.view3.ViewerPhotoImage;
import qnext.external.services.sphoto.viewer.ViewerSkin;

/**
 * The photos of a slideshow started from a photo view panel, and which of them is shown. Stepping
 * wraps around at both ends; while playing, the next photo is shown every DELAY milliseconds. The
 * photo shown is marked in the panel's thumbnail view and named in the slideshow window's title.
 * A photo of a file (where the panel's page gives an image loader) is drawn on the slideshow
 * window's content panel, through a SlideShowImagePanel; the slideshow view's previous and next
 * buttons step through the photos. In the photo viewer, a photo is shown on the viewer's slideshow
 * panel by a PhotoController working for this model (its ControllerHost); the viewer's play and
 * pause buttons (PlayPause) start and stop the slideshow through setPlaying.
 */
public class SlideshowModel implements PhotoModel, ControllerHost, Disposable
{
	/** Milliseconds each photo is shown while the slideshow plays. */
	public static final int DELAY = 4000;

	private ViewSkin skin;
	private PhotoViewPanel panel;
	private Context context;
	private final List photos = new ArrayList();
	private int current = -1;
	/** Counts the lists setPhotos took, so an index found in an earlier list is not shown. */
	private int listCount;
	private Timer timer;
	private SlideShowImagePanel imagePanel;
	private PhotoController controller;
	private JPanel display;

	/** The slideshow view's previous and next buttons step through the photos. */
	private final ActionListener buttonListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			SlideshowPanel view = (SlideshowPanel) skin;
			if (null == view)
				return;
			if (e.getSource() == view.getPreviousButton())
				showPrevious();
			else if (e.getSource() == view.getNextButton())
				showNext();
		}
	};

	public SlideshowModel(ViewSkin skin, PhotoViewPanel panel)
	{
		this.skin = skin;
		this.panel = panel;
		listenToButtons(true);
	}

	private void listenToButtons(boolean listen)
	{
		if (false == (skin instanceof SlideshowPanel))
			return;
		AbstractButton[] buttons = {((SlideshowPanel) skin).getPreviousButton(), ((SlideshowPanel) skin).getNextButton()};
		for (int i = 0; i < buttons.length; ++i)
		{
			if (null == buttons[i])
				continue;
			if (listen)
				buttons[i].addActionListener(buttonListener);
			else
				buttons[i].removeActionListener(buttonListener);
		}
	}

	/** The context the slideshow's photos are loaded in. */
	public void setContext(Context context)
	{
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	/** The skin view the photos are shown in. */
	public ViewSkin getView()
	{
		return skin;
	}

	/** Takes the photos to show (a copy of the list); none is shown until setCurrentPhoto. */
	public synchronized void setPhotos(List list)
	{
		unmark(getCurrentItem());
		photos.clear();
		if (null != list)
			photos.addAll(list);
		current = -1;
		++listCount;
	}

	/** Shows the photo; one not among the slideshow's photos is ignored. */
	public void setCurrentPhoto(Object photo)
	{
		int index;
		int list;
		synchronized (this)
		{
			index = photos.indexOf(photo);
			list = listCount;
		}
		if (-1 != index)
			show(index, list);
	}

	/** The photo shown, or null before one is. */
	public synchronized Object getCurrentItem()
	{
		return (0 <= current && current < photos.size()) ? photos.get(current) : null;
	}

	public void showNext()
	{
		step(1);
	}

	public void showPrevious()
	{
		step(-1);
	}

	private void step(int delta)
	{
		int index;
		int list;
		synchronized (this)
		{
			list = listCount;
			int count = photos.size();
			if (0 == count)
				return;
			// From none shown, the first step forward shows the first photo; back, the last.
			index = (-1 == current) ? ((0 < delta) ? 0 : count - 1) : ((current + delta) % count + count) % count;
		}
		show(index, list);
	}

	private void show(int index, int list)
	{
		Object previous;
		Object shown;
		synchronized (this)
		{
			if (list != listCount || 0 > index || index >= photos.size())
				return;
			previous = getCurrentItem();
			current = index;
			shown = photos.get(index);
		}
		if (previous != shown)
			unmark(previous);
		ThumbnailView view = (null == panel) ? null : panel.getView();
		if (null != view && shown instanceof Photo)
			view.selectItem((Photo) shown, true);
		if (null != panel)
			panel.setTitleFileName(nameOf(shown));
		if (shown instanceof SlideShowData)
			showImage((SlideShowData) shown);
		else if (shown instanceof ViewerPhotoImage)
			showViewerImage((ViewerPhotoImage) shown);
	}

	/**
	 * In the photo viewer, the photo is shown on its slideshow panel by a photo controller (bound
	 * in the slideshow's context), fitted to the panel.
	 */
	private void showViewerImage(ViewerPhotoImage image)
	{
		if (false == (skin instanceof ViewerSkin) || null == context)
			return;
		if (null == controller)
		{
			display = ((ViewerSkin) skin).getSlideshowPanel();
			if (null == display)
				return;
			controller = new PhotoController(this);
		}
		controller.attachModel(image);
		if (null == controller.getView())
			return;
		controller.setMode(PhotoController.MODE_FIT);
		display.setUI(controller.getUI());
		repaintDisplay();
	}

	/**
	 * The size photos are shown at: the size of the panel they are shown on; null while it has
	 * none yet (the photo's view then follows the panel's size once it is painted there).
	 */
	public Dimension getPreviewSize()
	{
		JPanel d = display;
		return (null == d || 0 >= d.getWidth() || 0 >= d.getHeight()) ? null : d.getSize();
	}

	/** Names the photo shown in the slideshow window's title again. */
	public void updateTitle()
	{
		PhotoViewPanel p = panel;
		if (null != p)
			p.setTitleFileName(nameOf(getCurrentItem()));
	}

	/**
	 * The content panel of the slideshow window: the panel owned by the slideshow view in its
	 * image pane; null before the window is built.
	 */
	private JPanel findDisplay()
	{
		if (false == (skin instanceof SlideshowPanel) || null == ((SlideshowPanel) skin).getImageViewerPane())
			return null;
		Component[] children = ((SlideshowPanel) skin).getImageViewerPane().getComponents();
		for (int i = 0; i < children.length; ++i)
		{
			if (children[i] instanceof SkinnedPanel && skin == ((SkinnedPanel) children[i]).getOwner())
				return (JPanel) children[i];
		}
		return null;
	}

	/**
	 * Each photo gets an image panel of its own, as its renderer is made from that photo's file
	 * once; the panel of the photo shown before is destroyed.
	 */
	private void showImage(SlideShowData data)
	{
		SkinPage page = (null == panel) ? null : panel.getSkinContext();
		if (null == display)
			display = findDisplay();
		if (false == (page instanceof ImageLoaderHolder) || null == display)
			return;
		if (null != imagePanel)
			imagePanel.destroy();
		imagePanel = new SlideShowImagePanel(page, this);
		imagePanel.addListener(new SlideShowImagePanel.SlideShowListener()
		{
			public void onChanged()
			{
				repaintDisplay();
			}
		});
		imagePanel.setData(data);
		display.setUI(imagePanel.getPanelUI());
		repaintDisplay();
	}

	private void repaintDisplay()
	{
		JPanel d = display;
		if (null != d)
			d.repaint();
	}

	private void unmark(Object photo)
	{
		ThumbnailView view = (null == panel) ? null : panel.getView();
		if (null != view && photo instanceof Photo)
			view.selectItem((Photo) photo, false);
	}

	/** A file's path, else the item's name; null for other photos. */
	private static String nameOf(Object photo)
	{
		if (photo instanceof Photo)
			return ((Photo) photo).getUrl();
		if (photo instanceof AlbumItem)
			return ((AlbumItem) photo).getName();
		if (photo instanceof ViewerPhotoImage && null != ((ViewerPhotoImage) photo).getProperties())
			return ((ViewerPhotoImage) photo).getProperties().getName();
		return null;
	}

	/**
	 * Starts or stops showing the next photo every DELAY milliseconds; the photo viewer shows
	 * whether it plays.
	 */
	public synchronized void setPlaying(boolean playing)
	{
		if (playing == isPlaying())
			return;
		if (skin instanceof ViewerSkin)
			((ViewerSkin) skin).setPlaying(playing);
		if (playing)
		{
			timer = new Timer(DELAY, new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					showNext();
				}
			});
			timer.start();
		}
		else
		{
			timer.stop();
			timer = null;
		}
	}

	public synchronized boolean isPlaying()
	{
		return null != timer;
	}

	public void destroy()
	{
		setPlaying(false);
		unmark(getCurrentItem());
		if (null != imagePanel)
			imagePanel.destroy();
		if (null != controller)
		{
			controller.destroy();
			// The viewer's slideshow panel gets its own UI back.
			if (null != display)
				display.updateUI();
		}
		listenToButtons(false);
		synchronized (this)
		{
			imagePanel = null;
			controller = null;
			display = null;
			photos.clear();
			current = -1;
			panel = null;
			skin = null;
			context = null;
		}
	}
}
