/*
 * Starts a server-side context with one zone whose instance runs the file share service (PLFTSRV).
 * The zone's session data is an FTPParser tree with one shared folder, docs. A ResourceManager is
 * then asked for that zone's resource, and its root must list exactly that folder.
 */
package qnext.external.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.service.resource.INode;

import qnext.client.Bootstrap;
import qnext.client.internal.ResourceManager;
import qnext.client.server.ClientContext;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.external.services.file.com.FolderVirtual;

public class FileShareResourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The server's request for a resource of a file share (/zone_res) gets the share's contents. */
	@Test
	public void zoneResourceOfAFileShareListsItsFolders() throws Exception {
		ClientContext context = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
		// The later lookup of the active account, into whose zones this zone is added, relies on
		// this server setup succeeding.
		assertTrue(context.initializeServer());
		FolderVirtual root = new FolderVirtual(7);
		FolderVirtual share = new FolderVirtual(0);
		share.setVirtualName("docs");
		// Backslashes become slashes so the stored path has one form on every platform.
		share.setPathSystem(folder.newFolder("docs").getPath().replace('\\', '/'));
		Vector children = new Vector();
		children.add(share);
		root.setChildList(children);
		// the share as the share editor keeps it
		Zone zone = new Zone(context);
		zone.setName("Files");
		ZoneInstance files = new ZoneInstance(context, zone);
		files.setServiceName("PLFTSRV");
		files.setSessionData(new FTPParser().toXML(root));
		zone.addInstance(files);
		context.getAccountManager().getActiveAccount().getZones().add(zone);
		// the plug-in API hands out the transfer node only under the client's security manager
		SecurityManager before = System.getSecurityManager();
		// Bootstrap.initialize swaps in the client's security manager; the finally block restores
		// the earlier one and stops the service so later tests run without them.
		Bootstrap.initialize();
		try {
			INode[] shared = new ResourceManager(context, context.getAccountManager().getActiveAccount().getZones())
					.getZoneResource(zone.getUID()).getRoot().getChildren();
			assertEquals(1, shared.length);
			assertEquals("docs", shared[0].getName());
		} finally {
			System.setSecurityManager(before);
			files.stopService();
		}
	}
}
