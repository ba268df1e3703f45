/*
 * Checks that IconAPI's state icon for a contact comes out in a different colour for each of four
 * situations. The test loads the skin into a client over a fresh folder. It then sets the
 * contact's state and online flag, and samples one pixel of each icon.
 */
package qnext.services.api;

import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.ClientContext;
import qnext.client.user.PeerNodeClient;

/**
 * A Qnext contact's row icon (the shipped skin's placeholder art) tells its state: on line, away,
 * busy and off line look different.
 */
public class IconAPITest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The anonymous contact below reads this field, so the loop can switch the contact off line
     * without any other client code.
     */
    private boolean online = true;

    @Test
    public void contactStateIconTellsTheStates() throws Exception {
        // The base path is a new temporary folder plus a trailing separator; the skin is loaded
        // before any icon is asked for.
        ClientContext client = new ClientContext(null, null, null, folder.newFolder().getPath() + File.separator, null);
        client.loadSkin(null);
        PeerNodeClient ann = new PeerNodeClient(null, "ann", 1001, 0) {
            public boolean isOnline() {
                return online;
            }
        };
        int[] colours = new int[4];
        // The last entry repeats state 0 with online set false (only i = 3 fails i < 3), so it
        // differs from the first case only in the online flag.
        int[] states = { 0, 1, 4, 0 };
        for (int i = 0; i < states.length; i++) {
            online = i < 3;
            ann.setState(states[i], "");
            // The pixel at (8, 8) stands for the icon's colour; the cast needs the skin's image to
            // be a BufferedImage.
            colours[i] = ((BufferedImage) new IconAPI().getStateIcon(ann, true).getImage()).getRGB(8, 8);
        }
        // Every pair of the four samples is compared, six comparisons, and a failure names the
        // pair's indexes.
        for (int i = 0; i < colours.length; i++)
            for (int j = i + 1; j < colours.length; j++)
                assertNotEquals(i + " and " + j, colours[i], colours[j]);
    }
}
