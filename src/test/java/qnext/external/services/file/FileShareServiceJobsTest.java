/*
 * Before each test, starts a FileShareService over a temporary folder docs that holds a.txt and
 * sub/c.txt, and closes the service after the test. Each test drives the service with contact
 * request strings through parseData. A request starts with a three-digit code, separates its
 * fields with the <#/:\#> marker, and gives paths as $ followed by the share name. Downloads and
 * uploads are checked on the TransferNode registered with the context, folder changes on disk and
 * in the scanner's index, and search data after the first scan. Paths that climb out of docs with
 * .. must change nothing.
 */
package qnext.external.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import qnext.client.Bootstrap;
import qnext.client.server.ClientContext;
import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.peernode.transfer.TransferNode;
import qnext.external.services.file.com.FolderVirtual;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;
import qnext.services.support.PluginLoader;

/**
 * The share's service over one shared folder "docs": a contact's download request handed to the
 * file-transfer node and upload request registered with it, the contact's folder changes as it takes them (parseData), each seen by the
 * background scanner, with paths that leave the share changing nothing; and the content search
 * data it gives for the zone.
 */
public class FileShareServiceJobsTest {

	/**
	 * base is the temporary directory above the share, so files placed directly in it lie outside
	 * docs.
	 */
	private File base;
	private File docs;
	private FileShareService service;
	private TransferNode transfer;

	@Before
	public void startService() throws Exception {
		// createTempFile reserves a unique name; deleting that file frees the path so mkdirs below
		// can create it as a directory.
		base = File.createTempFile("ftsrv", "");
		base.delete();
		docs = new File(base, "docs");
		new File(docs, "sub").mkdirs();
		new FileOutputStream(new File(docs, "a.txt")).close();
		new FileOutputStream(new File(docs, "sub/c.txt")).close();

		FolderVirtual root = new FolderVirtual(7);
		FolderVirtual share = new FolderVirtual(0);
		share.setVirtualName("docs");
		share.setPathSystem(docs.getPath().replace('\\', '/'));
		// Uploads are granted on this share, which the two upload tests depend on.
		share.setCanUpload(true);
		Vector children = new Vector();
		children.add(share);
		root.setChildList(children);

		ClientContext context = new ClientContext(null, null, null, base.getPath() + File.separator, null);
		transfer = new TransferNode();
		// The transfer node is registered with the context before the service starts, so the
		// service can reach it through its API.
		PluginLoader.register(context, transfer);
		service = new FileShareService();
		service.setAPI(new ServiceAPI(context));
		// the plug-in API hands out the transfer node only under the client's security manager
		SecurityManager before = System.getSecurityManager();
		Bootstrap.initialize();
		try {
			// The service receives the share tree in the compressed XML that FTPParser writes.
			assertTrue(service.initializeService(new FTPParser().toXML(root), ""));
		} finally {
			System.setSecurityManager(before);
		}
	}

	@After
	public void closeService() {
		service.closeService();
	}

	/** The background scanner's first pass over the share, which would race with later changes. */
	private void waitForTheFirstScan() throws InterruptedException {
		// All three entries share one 5-second deadline; if it runs out, the method returns
		// without failing and the later assertions report the gap.
		File[] scanned = { new File(docs, "a.txt"), new File(docs, "sub"), new File(docs, "sub/c.txt") };
		long end = System.currentTimeMillis() + 5000;
		for (int i = 0; i < scanned.length; i++) {
			while (service.getScanner().getAPI().get(scanned[i]) == null && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
		}
	}

	@Test
	public void downloadRequestSendsTheSharedFileThroughTheTransferNode() throws Exception {
		new FileOutputStream(new File(base, "secret.txt")).close();
		BroadcastNode contact = new BroadcastNode(null);
		service.parseData(contact, "001");
		String a = new File(docs, "a.txt").getPath().replace('\\', '/');
		// The first request names a file inside docs; the second climbs to base with .. and must
		// not start a transfer.
		service.parseData(contact, "014$/docs/a.txt<#/:\\#>$/docs<#/:\\#>0<#/:\\#>a.txt<#/:\\#>");
		service.parseData(contact, "014$/docs/../secret.txt<#/:\\#>$/docs<#/:\\#>0<#/:\\#>secret.txt<#/:\\#>");
		FileTransferAPI transfers = (FileTransferAPI) transfer.getPeerNodeAPI();
		FileEvent sent = null;
		long end = System.currentTimeMillis() + 5000;
		// The transfer may begin asynchronously, so the test polls for an event under the
		// slash-form absolute path built in a.
		while ((sent = transfers.findAbsoluteEvent(-1, a, false)) == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertNotNull(sent);
		assertEquals("a.txt", sent.getFilename());
		assertEquals(docs.getPath().replace('\\', '/'), sent.getProperty("LOCATION"));
		// This pause gives the refused request time to have produced an event if it were going to.
		Thread.sleep(200);
		assertNull(transfers.findAbsoluteEvent(-1, new File(base, "secret.txt").getPath(), false));
	}

	@Test
	public void uploadRequestRegistersItsTargetInTheShare() throws Exception {
		BroadcastNode contact = new BroadcastNode(null);
		service.parseData(contact, "001");
		// Asks to upload new.txt into $/docs; the outcome is checked as a registration on the
		// transfer node, not as a file on disk.
		service.parseData(contact, "015new.txt<#/:\\#>%%1%%<#/:\\#><#/:\\#>$/docs<#/:\\#>");
		assertNewTxtIsRegisteredSoon();
	}

	@Test
	public void uploadRequestIntoARemovedShareLeavesLaterOnesWorking() throws Exception {
		BroadcastNode contact = new BroadcastNode(null);
		service.parseData(contact, "001");
		// The first upload targets a share that does not exist; the following upload into docs
		// must still be registered.
		service.parseData(contact, "015old.txt<#/:\\#>%%0%%<#/:\\#><#/:\\#>$/removed<#/:\\#>");
		service.parseData(contact, "015new.txt<#/:\\#>%%1%%<#/:\\#><#/:\\#>$/docs<#/:\\#>");
		assertNewTxtIsRegisteredSoon();
	}

	/** Waits up to 5 seconds for the upload target docs/new.txt to be registered. */
	private void assertNewTxtIsRegisteredSoon() throws InterruptedException {
		FileTransferAPI transfers = (FileTransferAPI) transfer.getPeerNodeAPI();
		String target = new File(docs, "new.txt").getPath().replace('\\', '/');
		long end = System.currentTimeMillis() + 5000;
		while (!transfers.hasRegisteredFile(target) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(transfers.hasRegisteredFile(target));
	}

	@Test
	public void newFolderRenameAndDeleteStayInsideTheShare() throws Exception {
		waitForTheFirstScan();
		BroadcastNode contact = new BroadcastNode(null);
		assertTrue(service.parseData(contact, "001"));

		// Creating $/docs/new must make the directory and add it to the scanner's index at once,
		// since nothing waits here.
		service.parseData(contact, "036$/docs/new");
		File created = new File(docs, "new");
		assertTrue(created.isDirectory());
		assertNotNull(service.getScanner().getAPI().get(created));

		// Moves a.txt to new/b.txt; the old file must be gone and the scanner must know the new
		// path.
		service.parseData(contact, "037$/docs/a.txt<#/:\\#>$/docs/new/b.txt<#/:\\#>");
		File moved = new File(created, "b.txt");
		assertTrue(moved.isFile());
		assertFalse(new File(docs, "a.txt").exists());
		assertNotNull(service.getScanner().getAPI().get(moved));

		service.parseData(contact, "023$/docs/new");
		assertFalse(created.exists());

		// Neither creating a folder through .. nor deleting $/docs/.. may touch anything outside
		// the share or remove the share root.
		service.parseData(contact, "036$/docs/../outside");
		assertFalse(new File(base, "outside").exists());
		service.parseData(contact, "023$/docs/..");
		assertTrue(docs.isDirectory());
		assertNull(service.getScanner().getAPI().get(new File(base, "outside")));
	}

	@Test
	public void contentSearchDataNamesTheSharesThenTheScannedFiles() throws Exception {
		waitForTheFirstScan();
		String data = service.getContentSearchData();
		// Expected: the share name first, then a.txt, sub and c.txt one per line, with c.txt last;
		// split drops the trailing empty string, leaving 4 names.
		assertTrue(data, data.startsWith("docs\n"));
		String[] names = data.split("\n");
		assertEquals(4, names.length);
		assertTrue(data.contains("\na.txt\n") && data.contains("\nsub\n") && data.endsWith("\nc.txt\n"));
	}
}
