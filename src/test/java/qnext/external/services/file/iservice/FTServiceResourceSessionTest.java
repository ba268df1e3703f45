/*
 * Builds a temporary folder tree, describes its "docs" folder as the one child of a virtual root,
 * and checks FTService as a resource tree over it. Ids start with "$/" plus the share's virtual
 * name. findNode resolves a path under that id to an INode, whose data session reads the file in
 * order and can hand out a segment session. Ids that contain ".." or name an unknown share resolve
 * to null.
 */
package qnext.external.services.file.iservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Test;

import com.zalrelix.service.resource.IDataSession;
import com.zalrelix.service.resource.INode;

import qnext.external.services.file.com.FolderVirtual;

/**
 * The shares as a resource service (FileShareService.getResourceSession): a file found by its
 * "$/" id is read in chunks and in a segment; ids that leave the share find nothing.
 */
public class FTServiceResourceSessionTest {

	@Test
	public void sharedFileIsReadByIdInChunksAndSegments() throws Exception {
		// createTempFile only reserves a unique name. It is deleted so the same path can become a
		// directory, which mkdirs below creates along with docs/sub.
		File base = File.createTempFile("ftsvc", "");
		base.delete();
		File docs = new File(base, "docs");
		new File(docs, "sub").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(docs, "sub/c.txt"));
		out.write("0123456789".getBytes("US-ASCII"));
		out.close();
		// secret.txt sits beside docs, outside the share, as the target of the ".." lookup at the
		// end.
		new FileOutputStream(new File(base, "secret.txt")).close();

		FolderVirtual root = new FolderVirtual(7);
		FolderVirtual share = new FolderVirtual(0);
		share.setVirtualName("docs");
		// The share's system path is given with forward slashes, so on Windows the backslashes
		// from getPath are turned around.
		share.setPathSystem(docs.getPath().replace('\\', '/'));
		Vector children = new Vector();
		children.add(share);
		root.setChildList(children);
		FTService service = new FTService(root);

		INode top = service.getRoot();
		assertEquals(1, top.getChildCount());
		assertEquals("$/docs", top.getChild(0).getUniqueIdentifier());

		INode file = service.findNode("$/docs/sub/c.txt");
		assertEquals("10", file.getResource().getProperties(null).get("length"));
		IDataSession whole = file.getDataSession(null);
		// The ten bytes, read in chunks of 4, come as 4, 4 and 2 bytes; the next read returns null
		// at the end of the file.
		assertArrayEquals("0123".getBytes("US-ASCII"), whole.getNextChunk(4));
		assertArrayEquals("4567".getBytes("US-ASCII"), whole.getNextChunk(4));
		assertArrayEquals("89".getBytes("US-ASCII"), whole.getNextChunk(4));
		assertNull(whole.getNextChunk(4));

		// The segment starts at byte 3 and is 5 bytes long, "34567". In chunks of 3 it reads
		// "345", then "67", then null, even though the whole session was already read to its end.
		IDataSession segment = whole.getDataSessionSegment(3, 5);
		assertArrayEquals("345".getBytes("US-ASCII"), segment.getNextChunk(3));
		assertArrayEquals("67".getBytes("US-ASCII"), segment.getNextChunk(3));
		assertNull(segment.getNextChunk(3));

		assertNull(service.findNode("$/docs/../secret.txt"));
		assertNull(service.findNode("$/other/c.txt"));
	}
}
