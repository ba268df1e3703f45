package qnext.external.services.sphoto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;

import qnext.client.server.ClientContext;
import qnext.external.services.common.gui.skin.SkinnedView;
import qnext.external.services.common.gui.skin.SkinHost;
import qnext.services.api.SkinAPI;

/**
 * The viewer's skin built into a panel the way PhotoAlbumPanel builds it: the extension
 * PLPHTViewer.xml is loaded, the components ViewerSkin looks up are found, its properties switch
 * the components through the skin's states, and a tool bar action reaches the viewer actions
 * through ViewerCommandDispatcher.
 */
public class SphotoViewerSkinTest
{
	@Test
	public void viewerSkinIsBuiltIntoItsPanelAndFollowsItsProperties() throws Throwable
	{
		// The viewer is built and updated on the event dispatch thread, as PhotoAlbumPanel does.
		final Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					buildAndUse();
				}
				catch (Throwable t)
				{
					failure[0] = t;
				}
			}
		});
		if (null != failure[0])
			throw failure[0];
	}

	private static void buildAndUse() throws Exception
	{
		File base = Files.createTempDirectory("viewer").toFile();
		ClientContext context = new ClientContext(null, null, null, base.getPath() + File.separator, null);
		context.skin = new Skin(null, ClientContext.SKIN_PATH);
		SkinAPI api = new SkinAPI(context);

		final List performed = new ArrayList();
		ViewerActions actions = new ViewerActions()
		{
			public void downloadPhotos(List photos, boolean original)
			{
				performed.add(Boolean.valueOf(original));
			}

			public void exitSearch()
			{
				performed.add("exitSearch");
			}

			public void startSlideshow()
			{
				performed.add("slideshow");
			}

			public void playPause()
			{
				performed.add("playPause");
			}
		};
		ViewerCommandDispatcher dispatcher = new ViewerCommandDispatcher();
		dispatcher.setActions(actions);

		ViewerSkin viewer = new ViewerSkin();
		viewer.setSkinType(SkinnedView.TYPE_PANEL);
		SkinHost host = viewer.createSkinHost();
		host.attach(api);
		host.attach(dispatcher);
		JPanel panel = new JPanel();
		host.attach(panel);
		viewer.build();

		assertTrue(api.getUtility().frameExists("PLPHT"));
		// The viewer left, the thumbnails right (PreviewPanel moves this divider by the mode)
		assertEquals(JSplitPane.HORIZONTAL_SPLIT, viewer.getMainSplitter().getOrientation());
		assertEquals(viewer.getScrollPane(), viewer.getMainSplitter().getRightComponent());
		assertEquals(viewer.getViewerContainer(), viewer.getLeftSplitter().getLeftComponent());
		assertNotNull(viewer.getZoomSlider());
		assertNotNull(viewer.getPanCursorImage().getIcon());
		assertEquals(6, viewer.getHorizontalGap());

		viewer.setDownloadAllowed(false);
		assertFalse(viewer.getDownloadButton().isVisible());
		viewer.setDownloadAllowed(true);
		assertTrue(viewer.getDownloadButton().isVisible());
		viewer.setPlaying(true);
		assertTrue(viewer.getSlideshowPauseButton().isVisible());
		assertFalse(viewer.getSlideshowPlayButton().isVisible());
		viewer.setButtonsEnabled(false);
		assertFalse(viewer.getSelectButton().isEnabled());

		viewer.setButtonsEnabled(true);
		viewer.getDownloadButton().doClick();
		assertEquals(1, performed.size());
		assertEquals(Boolean.TRUE, performed.get(0));

		// Search results are left through the skin's exit search button, shown while searching.
		AbstractButton exitSearch = (AbstractButton) ((SkinWindow) viewer.getPanel()).findComponent("PLPHT.ExitSearch");
		assertFalse(exitSearch.isVisible());
		viewer.setSearch(true);
		assertTrue(exitSearch.isVisible());
		exitSearch.doClick();
		assertEquals("exitSearch", performed.get(1));
		// The tool bar's Slideshow starts the slide show; the zoom view's Play and Pause play and stop it.
		((AbstractButton) ((SkinWindow) viewer.getPanel()).findComponent("PLPHT.Slideshow")).doClick();
		viewer.getSlideshowPlayButton().doClick();
		viewer.getSlideshowPauseButton().doClick();
		assertEquals(Arrays.asList("slideshow", "playPause", "playPause"), performed.subList(2, 5));
	}
}
