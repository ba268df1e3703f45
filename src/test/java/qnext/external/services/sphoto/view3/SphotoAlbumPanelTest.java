package qnext.external.services.sphoto.view3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;

import qnext.client.server.ClientContext;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.store.StoreNodeCache;
import qnext.external.services.common.gui.skin.error.SkinBuildException;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.slideshow.AbstractPhotoView;
import qnext.external.services.sphoto.viewer.ViewerActions;
import qnext.external.services.sphoto.viewer.ViewerSkin;
import qnext.services.api.SkinAPI;

/**
 * The photo viewer as PhotoAlbumPanel builds it (before its panel is laid out): the zoom view
 * stands at the skin's divider, the settings kept as a viewer closes are those of the next, and
 * the tool bar's thumbnail sizes work.
 */
public class SphotoAlbumPanelTest
{
	private static PhotoAlbumPanel open(final ViewerSettings settings) throws Throwable
	{
		final PhotoAlbumPanel[] panel = new PhotoAlbumPanel[1];
		final Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					ClientContext client = new ClientContext(null, null, null,
						Files.createTempDirectory("viewer").toFile().getPath() + File.separator, null);
					client.skin = new Skin(null, ClientContext.SKIN_PATH);
					Context context = new Context();
					context.getBuilder().add(new JPanel());
					context.getBuilder().add(new SkinAPI(client));
					context.getBuilder().add(new DrmSettings());
					context.getBuilder().add(settings);
					StoreNodeCache tree = new StoreNodeCache(null);
					tree.init();
					context.getBuilder().add(tree);
					panel[0] = new PhotoAlbumPanel();
					panel[0].setContext(context);
					panel[0].getLifecycle().start();
				}
				catch (Throwable t)
				{
					failure[0] = t;
				}
			}
		});
		if (null != failure[0])
			throw failure[0];
		return panel[0];
	}

	@Test
	public void aViewerWhoseSkinCannotBeBuiltFailsToOpen()
	{
		// no skin API in the viewer's context: its window cannot be built
		Context context = new Context();
		context.getBuilder().add(new JPanel());
		PhotoAlbumPanel panel = new PhotoAlbumPanel();
		panel.setContext(context);
		try
		{
			panel.getLifecycle().start();
			fail("opened without its window");
		}
		catch (RuntimeException e)
		{
			Throwable cause = e;
			while (null != cause.getCause() && false == cause instanceof SkinBuildException)
				cause = cause.getCause();
			assertTrue(cause instanceof SkinBuildException);
		}
	}

	@Test
	public void theZoomViewOpensAtTheSkinsDivider() throws Throwable
	{
		// PLPHTViewer.xml: divider="440" (the zoom view above, the album cover below)
		assertEquals(440, open(new ViewerSettings()).getTopSplitter().getDividerLocation());
	}

	@Test
	public void theNextViewerOpensWithTheThumbnailSizeAndDividersTheLastClosedWith() throws Throwable
	{
		ViewerSettings settings = new ViewerSettings();
		PhotoAlbumPanel first = open(settings);
		// the user drags the divider of the laid out viewer
		first.getTopSplitter().setSize(600, 700);
		first.getTopSplitter().setDividerLocation(300);
		first.getBottomSplitter().setDividerLocation(500);
		first.view.getView().getSelectionModel().setLevel(3);
		// as the viewer closes (KPSClient.saveConfiguration)
		settings.update(true);

		PhotoAlbumPanel next = open(settings);
		assertEquals(300, next.getTopSplitter().getDividerLocation());
		assertEquals(3, next.view.getView().getSelectionModel().getLevel());
		assertEquals(500, settings.getLeftDividerLocation());
	}

	@Test
	public void aPreviewDividerDraggedToTheRightEdgeGoesBackAsAPhotoIsShown() throws Throwable
	{
		final PhotoAlbumPanel panel = open(new ViewerSettings());
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// the preview of a laid out viewer: the user drags the divider to 400, then fully right
				JSplitPane splitter = panel.getBottomSplitter();
				splitter.setSize(800, 600);
				splitter.setDividerLocation(400);
				splitter.setDividerLocation(splitter.getMaximumDividerLocation());
				((ViewerActions) ((ViewerSkin) panel.getSkin()).getActions()).restoreDivider();
				assertEquals(400, splitter.getDividerLocation());
			}
		});
	}

	/** The thumbnail size of the viewer's preview */
	private static int thumbnailSize(PhotoAlbumPanel panel)
	{
		return panel.view.getView().getSelectionModel().getLevel();
	}

	/** The viewer shows a photo: its thumbnail sizes can be chosen */
	private static void showPhoto(PhotoAlbumPanel panel)
	{
		panel.view.getPhotos().add(new ViewerPhotoImage(ViewerPhotoImage.TYPE_STANDARD, new DataRecord(Photo.PHOTO_TUID)));
		panel.view.refreshDisplay();
	}

	@Test
	public void theThumbnailSizeMenuOffersTheOtherSizesEveryTime() throws Throwable
	{
		final PhotoAlbumPanel panel = open(new ViewerSettings());
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				showPhoto(panel);
				// Medium at first; then small, huge and medium are chosen from the "v" menu.
				String[] chosen = {"Photo.MenuItem.SmallThumbnails", "Photo.MenuItem.HugeThumbnails",
					"Photo.MenuItem.MediumThumbnails"};
				int[] sizes = {0, 3, 1};
				for (int i = 0; i < chosen.length; i++)
				{
					JPopupMenu menu = new JPopupMenu();
					panel.view.addSizeMenuItems(menu);
					panel.view.updateSizeMenuItems();
					assertEquals(3, menu.getComponentCount());
					for (int j = 0; j < menu.getComponentCount(); j++)
						if (chosen[i].equals(menu.getComponent(j).getName()))
							((JMenuItem) menu.getComponent(j)).doClick();
					assertEquals(sizes[i], thumbnailSize(panel));
				}
			}
		});
	}

	@Test
	public void thePlusAndMinusButtonsChangeTheThumbnailSize() throws Throwable
	{
		final PhotoAlbumPanel panel = open(new ViewerSettings());
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				showPhoto(panel);
				SkinWindow window = (SkinWindow) ((AbstractPhotoView) panel.getSkin()).getPanel();
				assertEquals(1, thumbnailSize(panel));
				((AbstractButton) window.findComponent("PLPHT.increasethumbs")).doClick();
				assertEquals(2, thumbnailSize(panel));
				((AbstractButton) window.findComponent("PLPHT.decreasethumbs")).doClick();
				((AbstractButton) window.findComponent("PLPHT.decreasethumbs")).doClick();
				assertEquals(0, thumbnailSize(panel));
			}
		});
	}

	@Test
	public void aTurnedPhotosThumbnailTurnsWithIt() throws Throwable
	{
		final PhotoAlbumPanel panel = open(new ViewerSettings());
		final Photo photo = new Photo();
		photo.setInt("Width [Pixels]", 1200);
		photo.setInt("Height [Pixels]", 800);
		photo.setInt("RotationDegree", 0);
		final PhotoView[] thumbnail = new PhotoView[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// the thumbnail of a photo whose properties have come, turned once in the zoom view
				thumbnail[0] = new PhotoView((AbstractPhotoView) panel.getView(), photo, panel.view.getView());
				photo.rotate(90);
			}
		});
		// the turn is animated
		for (int i = 0; i < 100 && 90 != thumbnail[0].getDisplayAngle(); i++)
			Thread.sleep(20);
		assertEquals(90, thumbnail[0].getDisplayAngle());
	}
}
