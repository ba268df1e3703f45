package qnext.external.services.sphoto.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;

import qnext.client.server.ClientContext;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailSettings;
import qnext.services.api.ConfigurationAPI;

/**
 * The photo zone panel set up by PhotoZoneController in a panel of a skin window: the zone frame
 * extension is loaded, the thumbnail scroll pane and the help label go into the panel, and the
 * zone view gives the spacing of the extension; the thumbnails' fixed-size flag carries over to the
 * next zone panel.
 */
public class SphotoZoneControllerTest
{
	@Test
	public void setupPanelBuildsTheZoneViewInThePanel() throws Throwable
	{
		final Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					setUpZonePanels();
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

	private static void setUpZonePanels() throws Exception
	{
		File base = Files.createTempDirectory("zone").toFile();
		ClientContext context = new ClientContext(null, null, null, base.getPath() + File.separator, null);
		context.skin = new Skin(null, ClientContext.SKIN_PATH);
		ConfigurationAPI api = new ConfigurationAPI(context);
		SkinWindow window = new SkinWindow(null, context.skin, "MAIN", null);
		InstancePanel panel = (InstancePanel) window.findComponent("MAIN.account.avatar");

		PhotoZoneController controller = new PhotoZoneController(api, new ThumbnailSettings());
		controller.setupPanel(panel);

		assertTrue(api.skin.getUtility().frameExists("PLPHTIZoneDummy"));
		assertEquals(2, panel.getComponentCount());
		PhotoZoneView view = (PhotoZoneView) controller.getView();
		assertEquals(panel, view.getPanel());
		assertEquals(6, view.getHorizontalGap());
		assertEquals(view, controller.getSession().getMenu().getSkinContext().getView());

		// The fixed-size flag of the thumbnails outlives the controller: dispose keeps it, the
		// next panel set up starts with it.
		boolean fixed = !controller.getSession().getMenu().getView().isFixedSize();
		controller.getSession().getMenu().getView().setFixedSize(fixed);
		controller.dispose();
		PhotoZoneController next = new PhotoZoneController(api, new ThumbnailSettings());
		next.setupPanel((InstancePanel) window.findComponent("MAIN.friends.ad"));
		assertEquals(fixed, next.getSession().getMenu().getView().isFixedSize());
		next.dispose();
	}
}
