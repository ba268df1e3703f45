/*
 * Round-trips a tree of FolderVirtual shares through FTPParser. sample builds a root of type 7
 * holding two folders and one file, toXML or toXMLNotCompress turns it into a string, and XMLParse
 * reads it back. assertSample then compares each child's name, system path, type and upload flag
 * in order. Other tests reuse one parser for repeated writes and reads, check that angle brackets
 * and ampersands survive both forms, and expect null from malformed XML.
 */
package qnext.external.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

import qnext.external.services.file.com.FolderVirtual;

/**
 * The list of shared folders and files as the service stores it: written by FTPParser in the
 * compressed and the plain form, and read back by the same parser.
 */
public class FTPParserSharedFoldersTest {

    /**
     * Builds one child entry; the samples pass 0 for the folder entries and 6 for the notes.txt
     * entry.
     */
    private static FolderVirtual share(String name, String path, int type, boolean upload) {
        FolderVirtual f = new FolderVirtual(type);
        f.setVirtualName(name);
        f.setPathSystem(path);
        f.setCanUpload(upload);
        return f;
    }

    private static FolderVirtual sample() {
        FolderVirtual root = new FolderVirtual(7);
        Vector children = new Vector();
        // The name holds a comma, a semicolon and an ampersand, and notes.txt's system path lies
        // under this entry's path, so both forms must keep these characters and each entry's full
        // path intact.
        children.add(share("Docs, old; & new", "C:/share/docs", 0, true));
        children.add(share("Music", "C:/share/music", 0, false));
        children.add(share("notes.txt", "C:/share/docs/notes.txt", 6, false));
        root.setChildList(children);
        return root;
    }

    private static void assertSample(FolderVirtual read) {
        Vector c = read.getChildList();
        assertEquals(3, c.size());
        // Each row is name, system path, type and upload flag, parsed into the types the getters
        // return; children are compared by index, so order must survive the round trip.
        String[][] want = { { "Docs, old; & new", "C:/share/docs", "0", "true" },
                { "Music", "C:/share/music", "0", "false" },
                { "notes.txt", "C:/share/docs/notes.txt", "6", "false" } };
        for (int i = 0; i < want.length; i++) {
            FolderVirtual f = (FolderVirtual) c.get(i);
            assertEquals(want[i][0], f.getVirtualName());
            assertEquals(want[i][1], f.getPathSystem());
            assertEquals(Integer.parseInt(want[i][2]), f.getPathType());
            assertEquals(Boolean.parseBoolean(want[i][3]), f.isCanUpload());
        }
    }

    @Test
    public void compressedListReadsBackWithSharedPathEntries() {
        String xml = new FTPParser().toXML(sample());
        assertSample(new FTPParser().XMLParse(xml));
    }

    @Test
    public void plainListReadsBack() {
        String xml = new FTPParser().toXMLNotCompress(sample());
        assertSample(new FTPParser().XMLParse(xml));
    }

    @Test
    public void savingTwiceAndReadingTwiceWithOneParser() {
        FolderVirtual root = new FolderVirtual(7);
        Vector children = new Vector();
        children.add(share("Home", "/home/u/docs", 0, true));
        root.setChildList(children);
        FTPParser parser = new FTPParser();
        String xml = parser.toXML(root);
        // Writing the same root twice with one parser must give identical text and must leave the
        // child's stored path unchanged.
        assertEquals(xml, parser.toXML(root));
        assertEquals("/home/u/docs", ((FolderVirtual) children.get(0)).getPathSystem());
        // The first parse result is discarded; the second parse on the same parser must still give
        // exactly one child, so no children carry over from the earlier parse.
        parser.XMLParse(xml);
        assertEquals(1, parser.XMLParse(xml).getChildList().size());
    }

    @Test
    public void namesWithAngleBracketsReadBackInBothForms() {
        FolderVirtual root = new FolderVirtual(7);
        Vector children = new Vector();
        children.add(share("<draft> & more", "/home/u/<draft>", 0, true));
        root.setChildList(children);
        // Both the compressed and the plain output are read back, each with a fresh parser.
        for (String xml : new String[] { new FTPParser().toXML(root), new FTPParser().toXMLNotCompress(root) }) {
            FolderVirtual f = (FolderVirtual) new FTPParser().XMLParse(xml).getChildList().get(0);
            assertEquals("<draft> & more", f.getVirtualName());
            assertEquals("/home/u/<draft>", f.getPathSystem());
        }
    }

    @Test
    public void brokenXmlGivesNoTree() {
        // The name element is never closed, so the parser must return null rather than a partial
        // tree.
        assertNull(new FTPParser().XMLParse("<ftservice><item><name>x</item>"));
    }
}
