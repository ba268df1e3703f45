package qnext.external.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceSplitter;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinParser;
import com.zalrelix.skin.SkinWindow;

import qnext.client.server.ClientContext;
import qnext.external.services.file.com.IND;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;

/**
 * The client's skin extension, loaded and built into a contact's panel the way FTPLayout does it:
 * the frame then finds each component FTPLayout.initLayout looks up under its name and client id.
 */
public class FileShareClientSkinTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A friend's client shows the share's strings, not their keys, though only the sharer's configuration ran. */
	@Test
	public void clientLoadsTheShareStrings() throws Exception {
		ClientContext context = new ClientContext(null, null, null, folder.getRoot().getPath() + "/", null);
		context.loadSkin(null);
		FileShareClient client = new FileShareClient();
		client.setAPI(new ClientAPI(context));
		// the layout needs the program's window, which a test has not; the strings come first
		client.initializeClient(new BroadcastNode(null), new JPanel(), null);
		IND strings = new IND(context.skin);
		assertEquals("Name", strings.IDS_FTP_NAME);
		assertEquals("Shared", strings.IDS_FTP_ROOT);
		// the friend's menus (ClientPopup, ViewPopup) show their items' names
		assertEquals("Download", context.skin.findStringTableEntry("qnservice.MenuItem.ftp.download"));
	}

	@Test
	public void clientTemplateGivesTheComponentsTheLayoutLooksUp() throws Exception {
		Skin skin = new Skin(null, "qnext/resources/skin/");
		new SkinParser(skin, "qnext/external/services/file/resource/client.xml", "qnext/external/services/file/resource").parse();
		assertTrue(skin.getUtility().frameExists("PLFTPCLNT"));
		SkinWindow frame = new SkinWindow(null, skin, "ACCOUNT_LOGON", null);
		skin.getUtility().addChildTemplate(frame, null, "PLFTPCLNT", new JPanel(), 101);

		String[] buttons = { "View.Toggle", "View.Select", "Upload", "Download", "DownloadFolder", "Select.DownloadFolder",
				"Reset.DownloadFolder" };
		for (int i = 0; i < buttons.length; i++) {
			assertNotNull(buttons[i], frame.findComponent("FTCLNT.Button." + buttons[i] + ".101", InstanceButton.class));
		}
		assertNotNull(frame.findComponent("FTCLNT.Label.DownloadFolder.101", InstanceLabel.class));
		String[] panels = { "Events.Panel", "Panel.List", "Panel.Icons", "Panel.Chain" };
		for (int i = 0; i < panels.length; i++) {
			assertNotNull(panels[i], frame.findComponent("FTCLNT." + panels[i] + ".101", InstancePanel.class));
		}
		assertNotNull(frame.findComponent("FTCLNT.Table.List.101", InstanceTable.class));
		InstanceTable icons = (InstanceTable) frame.findComponent("FTCLNT.Table.Icons.101", InstanceTable.class);
		assertTrue(icons.getParent().getParent() instanceof InstanceScrollPane);
		// ViewIconsLayout places the icon table's header strip and the icons panel below it
		InstancePanel iconsPanel = (InstancePanel) frame.findComponent("FTCLNT.Panel.Icons.101", InstancePanel.class);
		assertEquals(3, iconsPanel.getParent().getComponentCount());

		InstanceSplitter splitter = (InstanceSplitter) frame.findComponent("FTCLNT.Splitter.101", InstanceSplitter.class);
		assertEquals(JSplitPane.VERTICAL_SPLIT, splitter.getOrientation());
		assertEquals(frame.findComponent("FTCLNT.Events.Panel.101"), splitter.getBottomComponent());
	}
}
