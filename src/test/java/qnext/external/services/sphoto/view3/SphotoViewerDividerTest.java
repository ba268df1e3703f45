package qnext.external.services.sphoto.view3;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.zalrelix.skin.Skin;

import qnext.client.server.ClientContext;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.services.api.SkinAPI;

/**
 * The photo viewer as PhotoAlbumPanel builds it (before its panel is laid out): the zoom view
 * stands at the skin's divider, and the settings kept as a viewer closes are those of the next.
 */
public class SphotoViewerDividerTest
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
}
