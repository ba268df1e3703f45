package qnext.external.services.sphoto.view;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;

import qnext.client.server.ClientContext;
import qnext.external.services.common.gui.skin.SkinHelper;
import qnext.services.api.SkinAPI;

/**
 * The skin bounds expressions of the photo views ("Parent.Height - tag{this}.height": over the
 * parent's size and the component's own bounds): the node view's placeholder sits at the bottom of
 * its host panel, whatever the panel's height.
 */
public class SphotoNodeViewBoundsTest
{
	@Test
	public void placeholderIsPlacedAtTheBottomOfTheHostPanel() throws Exception
	{
		File base = Files.createTempDirectory("nodeview").toFile();
		ClientContext context = new ClientContext(null, null, null, base.getPath() + File.separator, null);
		context.skin = new Skin(null, ClientContext.SKIN_PATH);
		SkinAPI api = new SkinAPI(context);
		InstancePanel host = api.getUtility().createTemplatePanel();
		SkinHelper.makeQueryable((InstanceQuery) host);

		// Not a tile: the view keeps its empty placeholder.
		new PhotoNodeView().view(api, "no tile", host);
		host.setSize(400, 300);
		host.doLayout();

		Component placeholder = host.getComponent(host.getComponentCount() - 1);
		assertEquals(new Rectangle(0, 200, 100, 100), placeholder.getBounds());
		host.setSize(400, 150);
		host.doLayout();
		assertEquals(50, placeholder.getY());
	}
}
