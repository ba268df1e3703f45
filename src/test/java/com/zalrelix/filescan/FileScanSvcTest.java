/*
 * Checks a background file scanner against real temporary folders: a filter limits what it
 * indexes, its API answers lookups by file and lists entries, and a later pass drops deleted
 * files. Each test builds a tree under a temp path, starts the scanner and polls its API against a
 * five-second deadline, since passes run on another thread. Each test closes the scanner at its
 * end. The second test links a folder back to its root and checks that the link is recorded but
 * not walked through.
 */
package com.zalrelix.filescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import qnext.external.services.file.FileCollectionIterateEx;

public class FileScanSvcTest {

	/**
	 * Writes size zero bytes to a new file and returns it; only the length matters to the size
	 * check below.
	 */
	private static File write(File dir, String name, int size) throws Exception {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		return file;
	}

	@Test
	public void scannerIndexesSharedFilesAndDropsDeletedOnes() throws Exception {
		// createTempFile yields a unique name; deleting that file and then calling mkdirs on a
		// child turns the name into a fresh folder.
		File root = File.createTempFile("svc7scan", "");
		root.delete();
		File sub = new File(root, "sub");
		sub.mkdirs();
		write(root, "a.jpg", 10);
		File b = write(sub, "b.txt", 20);
		// skip.tmp matches neither pattern, so it must stay out of the index.
		write(root, "skip.tmp", 5);

		BackgroundFileScanner scanner = new BackgroundFileScanner(new BackgroundFileAdapter(), "test scanner");
		// names ending in .jpg or .txt, and the folder "sub"
		scanner.addFileFilter(new BackgroundFilter(root.getPath(), new String[] {".+\\.(jpg|txt)", "sub"}, true));
		// A short pause between passes makes the later pass, which must notice the deletion, come
		// soon after the first.
		scanner.setDelayBetweenPasses(20);
		scanner.start();
		long end = System.currentTimeMillis() + 5000;
		// Polling stops when b appears or after five seconds, whichever is first; the asserts
		// below then report what the scanner had.
		while (null == scanner.getAPI().get(b) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}

		FileCollectionIterateEx all = new FileCollectionIterateEx();
		scanner.getAPI().iterate(null, false, all);
		all.finishProcess();
		Vector entries = all.getFileEntryList();
		// Three entries: a.jpg, sub and b.txt, each of which the lookups below also find.
		assertEquals(3, entries.size());
		assertEquals(20, scanner.getAPI().get(b).getSize());
		assertTrue(scanner.getAPI().get(sub).isFolder());
		assertNull(scanner.getAPI().get(new File(root, "skip.tmp")));

		FileCollectionIterateEx folders = new FileCollectionIterateEx();
		// Passing true limits the walk to folders, which leaves only sub.
		scanner.getAPI().iterate(null, true, folders);
		assertEquals(1, folders.getCountFound());

		b.delete();
		end = System.currentTimeMillis() + 5000;
		// The deletion shows only after a later pass, so this waits for b to leave the index.
		while (null != scanner.getAPI().get(b) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertNull(scanner.getAPI().get(b));
		assertNotNull(scanner.getAPI().get(new File(root, "a.jpg")));
		scanner.close();
	}

	@Test
	public void linkBackToAParentFolderIsNotDescended() throws Exception {
		File root = File.createTempFile("svc7loop", "");
		root.delete();
		File sub = new File(root, "sub");
		sub.mkdirs();
		File up = new File(sub, "up");
		// The link up inside sub points at root, so following it would reach sub again and loop
		// without end.
		Files.createSymbolicLink(up.toPath(), root.toPath());

		BackgroundFileScanner scanner = new BackgroundFileScanner(new BackgroundFileAdapter(), "loop scanner");
		scanner.addFileFilter(new BackgroundFilter(root.getPath(), new String[] {".+"}, true));
		scanner.start();
		long end = System.currentTimeMillis() + 5000;
		while (null == scanner.getAPI().get(up) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Extra time lets further passes run, so a descent through the link would have had time to
		// add up/sub.
		Thread.sleep(200);
		assertNotNull(scanner.getAPI().get(up));
		assertNull(scanner.getAPI().get(new File(up, "sub")));
		scanner.close();
	}
}
