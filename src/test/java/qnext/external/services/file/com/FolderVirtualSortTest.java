/*
 * Sorts the children of an opened FolderVirtual with sortChilds and reads the order back as a
 * space-separated list of names. Column 0 sorts by name and column 1 by size. The first test adds
 * the back folder and expects it to stay first while a repeat call reverses everything after it.
 */
package qnext.external.services.file.com;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Sorting an opened folder by a column header, as the list and icon views do: the back folder
 * stays on top, folders and files stay apart, a second click on the same column reverses.
 */
public class FolderVirtualSortTest {

	private static FolderVirtual item(int type, String name, long size) {
		FolderVirtual f = new FolderVirtual(type);
		f.setVirtualName(name);
		f.setFileSize(size);
		return f;
	}

	private static String names(FolderVirtual folder) {
		StringBuffer sb = new StringBuffer();
		Vector list = folder.getChildList();
		for (int i = 0; i < list.size(); i++) {
			sb.append(((FolderVirtual) list.get(i)).getVirtualName()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void byNameFoldersFirstAndSecondClickReverses() {
		FolderVirtual opened = new FolderVirtual(0);
		Vector children = new Vector();
		children.add(item(6, "b.txt", 2));
		children.add(item(0, "Zeta", 0));
		children.add(item(6, "A.txt", 1));
		children.add(item(0, "alpha", 0));
		opened.setChildList(children);
		// addBackFolderChild appends the back entry at the end, which is why its name is read from
		// lastElement before sorting.
		opened.addBackFolderChild();
		String back = ((FolderVirtual) opened.getChildList().lastElement()).getVirtualName();

		opened.sortChilds(0);
		// Name order ignores case: alpha precedes Zeta and A.txt precedes b.txt, with folders
		// before files.
		assertEquals(back + " alpha Zeta A.txt b.txt", names(opened));
		opened.sortChilds(0);
		assertEquals(back + " b.txt A.txt Zeta alpha", names(opened));
	}

	@Test
	public void bySizeWithManyEqualSizes() {
		FolderVirtual opened = new FolderVirtual(0);
		Vector children = new Vector();
		for (int i = 0; i < 300; i++) {
			// Since 7 mod 3 is 1, (i*7)%3 equals i%3, giving sizes 0, 1 and 2 a hundred times
			// each; the many ties are the point, and only the first and last sizes are checked.
			children.add(item(6, "f" + i, (i * 7) % 3));
		}
		opened.setChildList(children);
		opened.sortChilds(1);
		assertEquals(0, ((FolderVirtual) opened.getChildList().get(0)).getFileSize());
		assertEquals(2, ((FolderVirtual) opened.getChildList().get(299)).getFileSize());
	}
}
