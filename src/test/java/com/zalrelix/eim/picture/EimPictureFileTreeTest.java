package com.zalrelix.eim.picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.EIMObjectFactory;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.picture.EIMTypePicture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pictures of the contacts kept as files, one folder an account: they are read back after a
 * reopen, stay apart between accounts, and go with their account.
 */
public class EimPictureFileTreeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final EIMObjectFactory factory = new EIMObjectFactory();

    private EIMStoragePictureFileTree open(final String owner) throws Exception {
        final EIMStoragePictureFileTree storage = new EIMStoragePictureFileTree(new EIMClientIdent("", "MSN", "", owner), factory, folder.getRoot());
        storage.open();
        return storage;
    }

    @Test
    public void picturesSurviveAReopenAndStayWithTheirAccount() throws Exception {
        final UidUser bob = factory.createUidUser("bob/../x@example.org");
        final byte[] data = {1, 2, 3, 4};
        EIMStoragePictureFileTree mine = open("me@example.org");
        mine.savePicture(false, bob, new EIMPictureData(EIMTypePicture.UNKNOWN, data));
        mine.close();

        mine = open("me@example.org");
        assertTrue(mine.hasPicture(false, bob));
        assertArrayEquals(data, mine.loadPicture(false, bob).getData());

        final EIMStoragePictureFileTree other = open("other@example.org");
        assertFalse(other.hasPicture(false, bob));

        mine.deleteAllPicture();
        assertFalse(mine.hasPicture(false, bob));
        // the name of the contact stays inside the folder of the account
        assertEquals(1, folder.getRoot().list().length);
    }
}
