/*
 * Lays out photo thumbnails in a panel built on the Swing event thread and checks the grid
 * positions. A stub view supplies gaps of 10, a margin of 5 and plain 2-pixel borders. The test
 * adds seven photos, lays the container out at different widths, selects thumbnails by dragging a
 * rectangle, removes one photo and switches to a single-column strip. A second test checks that
 * alternate thumbnails share the border instance of their selection state.
 */
package qnext.external.services.sphoto.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.Skin;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.junit.Test;

import qnext.client.server.ClientContext;

import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.common.gui.skin.SkinConfig;
import qnext.external.services.common.gui.skin.SkinContainer;
import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.sphoto.album.image.ImageLoader;
import qnext.external.services.sphoto.album.image.ImageLoaderHolder;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;
import qnext.external.services.sphoto.slideshow.ThumbnailBorders;
import qnext.services.api.SkinAPI;

/**
 * Photos added to a photo panel show as thumbnails in a grid: as many columns as fit the width,
 * the view's gaps between them and its margin around them.
 */
public class SphotoThumbnailGridTest
{
	/** A thumbnail view with gaps of 10 and a margin of 5, and plain borders. */
	private static class View extends ViewSkin implements ViewComponents
	{
		/**
		 * The scroll pane handed to each ThumbnailView the panel creates.
		 */
		final InstanceScrollPane pane = new InstanceScrollPane(null, null, null, null);

		public AbstractButton getPreviousButton() { return null; }
		public AbstractButton getNextButton() { return null; }
		public AbstractButton getDeleteButton() { return null; }
		public ThumbnailBorders getBorderFactory()
		{
			return new ThumbnailBorders(null, new String[0][])
			{
				// Every thumbnail gets the same 2-pixel empty border, whatever its selection
				// state.
				public Border getBorder(boolean selected, boolean alt, boolean virtual)
				{
					return new EmptyBorder(2, 2, 2, 2);
				}
			};
		}
		public InstanceScrollPane getScrollPane() { return pane; }
		public void showFullView() { }
		public void clearCache() { }
		public void updateView() { }
		public ImageIcon getBmpIcon() { return null; }
		public ImageIcon getGifIcon() { return null; }
		public ImageIcon getJpgIcon() { return null; }
		public ImageIcon getPngIcon() { return null; }
		public ImageIcon getTgaIcon() { return null; }
		public ImageIcon getTifIcon() { return null; }
		public ImageIcon getMovieIcon() { return null; }
		public ImageIcon getOverlay() { return null; }
		public ImageIcon getHighlightedOverlay() { return null; }
		/**
		 * These gaps and the margin give the layout figures: each column or row steps by 67 + 10 =
		 * 77, starting at 5.
		 */
		public int getHorizontalGap() { return 10; }
		public int getVerticalGap() { return 10; }
		public int getMargin() { return 5; }
	}

	/**
	 * Acts as the skin page, serving the stub view, and as the image loader holder, which supplies
	 * no loader.
	 */
	private static class Page implements SkinPage, ImageLoaderHolder
	{
		final View view = new View();

		public SkinAPI getSkinApi() { return null; }
		public ViewSkin getView() { return view; }
		public String getTitle(Integer tabIndex) { return null; }
		public SkinConfig getHost() { return null; }
		public void setHost(SkinConfig host) { }
		public SkinContainer getPanel() { return null; }
		public void onIdle() { }
		public void updateSize() { }
		public ImageLoader getLoader() { return null; }
	}

	/** Builds and fills the panel on the event thread, as the client does. */
	@Test
	public void thumbnailsFillRowsOfAsManyColumnsAsFit() throws Exception
	{
		final Throwable[] failed = new Throwable[1];
		// invokeAndWait blocks until the body has run. Any failure is caught there and rethrown on
		// the test thread, so JUnit reports it.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					fillAndLayOut();
				}
				catch (Throwable t)
				{
					failed[0] = t;
				}
			}
		});
		if (null != failed[0])
			throw new AssertionError(failed[0]);
	}

	private static void fillAndLayOut()
	{
		final Page page = new Page();
		PhotoViewPanel panel = new PhotoViewPanel(page, false)
		{
			public ThumbnailView createView()
			{
				// Every panel view is a ThumbnailView over the stub's scroll pane and page.
				return new ThumbnailView(page.view.pane, page, true, false);
			}

			public boolean accepts(Object photo)
			{
				return true;
			}

			public void refreshDisplay()
			{
			}
		};
		panel.initView();
		List photos = new LinkedList();
		for (int i = 0; i < 7; ++i)
			photos.add(new Photo("p" + i, "p" + i + ".jpg"));
		// Position -1 is passed for the seven new photos.
		panel.addPhotos(photos, -1);

		ThumbnailPanel container = panel.getView().thumbnailContainer;
		// Layout is forced at a known size, because the column count depends on the width.
		container.setSize(500, 400);
		container.doLayout();
		// Small thumbnails are 67 pixels: (67 + 10) fits 6 times into 500, so the 7th starts row 2.
		assertEquals(new Point(6, 2), panel.getView().getOrigin());
		// Thumbnail 0 sits at the margin. Thumbnail 5, the sixth column, is at 5 + 5 * 77 = 390,
		// and thumbnail 6 wraps to row 2 at y = 5 + 77 = 82.
		assertEquals(new Point(5, 5), container.getComponent(0).getLocation());
		assertEquals(new Point(5 + 5 * 77, 5), container.getComponent(5).getLocation());
		assertEquals(new Point(5, 5 + 77), container.getComponent(6).getLocation());

		// A rectangle dragged over the first two thumbnails leaves them selected on release.
		PhotoSelectionUI ui = (PhotoSelectionUI) container.getUI();
		// The release point (150, 60) is the drag rectangle's far corner. Thumbnails 0 and 1 span
		// x 5 to 72 and 82 to 149, and thumbnail 2 starts at 159, so only the first two fall
		// inside.
		MouseEvent drag = new MouseEvent(container, MouseEvent.MOUSE_RELEASED, 0, 0, 150, 60, 1, false, MouseEvent.BUTTON1);
		ui.beginSelection(drag);
		ui.updateSelection(drag, container, new Rectangle(0, 0, 150, 60));
		ui.endSelection(drag, false);
		assertEquals(photos.subList(0, 2), panel.getView().getSelectedItems());

		// Removing the first photo moves the others up one place.
		panel.removePhotoAt(0);
		// Layout is redone after the removal to read the new positions.
		container.doLayout();
		assertEquals(6, container.getComponentCount());
		assertEquals(new Point(5, 5), container.getComponent(0).getLocation());
		assertEquals(photos.get(1), panel.getPhotos().get(0));
		// 350 pixels fit 4 columns, so the 6 thumbnails take 2 rows.
		container.setSize(350, 400);
		assertEquals(new Point(4, 2), panel.getView().getOrigin());

		// The viewer's strip beside the preview stacks the thumbnails in one column.
		panel.getView().setLayoutMode(ThumbnailView.MODE_HORIZONTAL);
		container.doLayout();
		assertEquals(new Point(1, 6), panel.getView().getOrigin());
		assertEquals(new Point(5, 5 + 5 * 77), container.getComponent(5).getLocation());
	}

	@Test
	public void alternateThumbnailsGetTheBorderOfTheirSelection() throws Exception
	{
		// Borders are loaded from the client's real skin path, not from the stub.
		ThumbnailBorders borders = new ThumbnailBorders(new Skin(null, ClientContext.SKIN_PATH));

		// An alternate thumbnail gets the very same border instance as a plain one: the selected
		// border when selected, the plain border otherwise.
		assertSame(borders.getBorderByKey(ThumbnailBorders.IMAGE_SELECTED), borders.getBorder(true, true, false));
		assertSame(borders.getBorderByKey(ThumbnailBorders.IMAGE_PLAIN), borders.getBorder(false, true, false));
	}
}
