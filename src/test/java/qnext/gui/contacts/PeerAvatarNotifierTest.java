/*
 * Checks that avatar change notifiers share one listener list. A listener added through one
 * notifier is refused as a duplicate by another. It is called once when any notifier fires, and it
 * is no longer called after it is removed.
 */
package qnext.gui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import qnext.client.implement.AvatarChangeListener;

/**
 * An avatar change reaches every listener of every notifier (they share one list), each once.
 */
public class PeerAvatarNotifierTest {

    /**
     * Counts the listener's calls; JUnit makes a new instance per test, so the count starts at
     * zero.
     */
    private int calls = 0;

    @Test
    public void listenersOfAllNotifiersAreToldOnce() {
        AvatarChangeListener listener = new AvatarChangeListener() {
            public void avatarChanged() {
                calls++;
            }
        };
        AvatarChangeNotifier tree = new AvatarChangeNotifier();
        AvatarChangeNotifier other = new AvatarChangeNotifier();
        try {
            assertTrue(other.addAvatarChangeListener(listener));
            // False means the listener is already in the shared list, so registering it through a
            // second notifier adds nothing.
            assertFalse(tree.addAvatarChangeListener(listener));
            tree.notifyAvatarChanged();
            assertEquals(1, calls);
        } finally {
            // Removal sits in finally so that a failed assertion does not leave the listener in
            // the shared list.
            other.removeAvatarChangeListener(listener);
        }
        // After removal through the other notifier, firing tree reaches no listener, so the count
        // stays at 1.
        tree.notifyAvatarChanged();
        assertEquals(1, calls);
    }
}
