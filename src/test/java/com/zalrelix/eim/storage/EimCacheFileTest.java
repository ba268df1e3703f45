/*
 * Exercises EIMCacheFile against a real directory. A cache is opened, filled with setItem, closed
 * and opened again on the same directory, so the contents must come from the file. The tests also
 * check the maximum item count given to the constructor, deletion by key and by regular
 * expression, and removal of the file of a temporary cache on close.
 */
package com.zalrelix.eim.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The picture cache kept in a record file: items survive a reopen, grow in place or move, and
 * are deleted by key or by pattern.
 */
public class EimCacheFileTest {

    /**
     * Each test gets a fresh folder, which JUnit removes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Byte i is seed plus i, cut to a byte, so values wrap after 256; for example, bytes(300,
     * 1)[255] is (byte) 256, which is 0. Different seeds make mixed-up contents fail the
     * comparison.
     */
    private static byte[] bytes(final int size, final int seed) {
        final byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (seed + i);
        return data;
    }

    @Test
    public void itemsRoundTripAcrossReopen() throws Exception {
        final File dir = folder.newFolder();
        // The second argument is the maximum number of items, which the next test shows is
        // enforced; false keeps the file after close, as the temporary test shows by contrast.
        EIMCacheFile cache = new EIMCacheFile(dir, 10, false);
        cache.open();
        // longer than a record key may be
        final String longKey = "MSN/messenger.example.org/owner.with.a.long.name@example.org/contact@example.org";
        cache.setItem(longKey, bytes(300, 1));
        cache.setItem("YIM/bob/ann", bytes(50, 2));
        // The rewrite is larger than the data first stored under the key, so the item must grow or
        // move, yet still be read back whole.
        cache.setItem("YIM/bob/ann", bytes(900, 3)); // larger than its slot
        cache.close();

        // A new instance on the same directory must find both items in the file.
        cache = new EIMCacheFile(dir, 10, false);
        cache.open();
        assertArrayEquals(bytes(300, 1), cache.getItem(longKey));
        assertArrayEquals(bytes(900, 3), cache.getItem("YIM/bob/ann"));
        // No order is given for the keys, hence the sort. The overwritten key appears once.
        final String[] keys = cache.getListKey();
        Arrays.sort(keys);
        assertArrayEquals(new String[] { longKey, "YIM/bob/ann" }, keys);
        cache.close();
    }

    @Test
    public void deleteByKeyAndPatternAndRefuseBeyondMaxSize() throws Exception {
        final EIMCacheFile cache = new EIMCacheFile(folder.newFolder(), 3, false);
        cache.open();
        cache.setItem("A/x", bytes(10, 1));
        cache.setItem("A/y", bytes(20, 2));
        cache.setItem("B/z", bytes(30, 3));
        try {
            // A fourth item with a maximum of three must fail with EIMExceptionStorage rather than
            // be dropped silently.
            cache.setItem("B/w", bytes(5, 4));
            fail("more items than maxSize");
        } catch (EIMExceptionStorage expected) {
        }
        // Deleting reports whether the key existed: true the first time, false after.
        assertTrue(cache.deleteItem("A/x"));
        assertFalse(cache.deleteItem("A/x"));
        // The quoted prefix keeps the key text literal, so the pattern removes only A/y and leaves
        // B/z.
        cache.deleteListItem(Pattern.compile(Pattern.quote("A/") + ".*"));
        assertFalse(cache.hasItem("A/y"));
        assertArrayEquals(bytes(30, 3), cache.getItem("B/z"));
        try {
            // Reading a deleted key throws instead of returning null.
            cache.getItem("A/y");
            fail("deleted item read");
        } catch (EIMExceptionStorage expected) {
        }
        cache.close();
    }

    @Test
    public void temporaryCacheDeletesItsFileOnClose() throws Exception {
        final File dir = folder.newFolder();
        // The last argument marks the cache temporary: its one file exists while open and is gone
        // after close.
        final EIMCacheFile cache = new EIMCacheFile(dir, 4, true);
        cache.open();
        cache.setItem("k", bytes(8, 0));
        assertEquals(1, Files.list(dir.toPath()).count());
        cache.close();
        assertEquals(0, Files.list(dir.toPath()).count());
    }
}
