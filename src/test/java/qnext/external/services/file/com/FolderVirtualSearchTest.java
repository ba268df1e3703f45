package qnext.external.services.file.com;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * A friend's search of a share: the results come while the viewer's root holds its search folder
 * (which has no path) beside the shared folders, and each result's upload right is looked up there.
 */
public class FolderVirtualSearchTest {

	@Test
	public void uploadRightOfAResultWithTheSearchFolderBesideTheShares() {
		FolderVirtual root = new FolderVirtual(7);
		FolderVirtual share = new FolderVirtual(0);
		share.setPathSystem("$/files");
		share.setCanUpload(true);
		Vector children = new Vector();
		children.add(share);
		root.setChildList(children);
		root.addSearchFolder("Search results");

		assertTrue(root.getChildUploadGrantState("$/files"));
		assertFalse(root.getChildUploadGrantState("$/files/hello.txt"));
	}
}
