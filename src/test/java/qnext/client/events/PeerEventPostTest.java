/*
 * Checks that a peer event handler delivers each posted event to each listener once, in the order
 * the listeners were added, even when one of them removes itself during delivery. It also checks
 * that adding the same listener twice is refused.
 */
package qnext.client.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Peer events reach each listener once, also when a listener takes itself out while the event is
 * delivered.
 */
public class PeerEventPostTest {

    @Test
    public void eachListenerGetsTheEventOnceWhileListenersChange() {
        final PeerEventHandler handler = new PeerEventHandler();
        final List received = new ArrayList();
        PeerEventListener leaving = new PeerEventListener() {
            public void updateEvent(PeerEvent event) {
                received.add("leaving");
                // Removing itself while the first event is being delivered must not make the
                // handler skip staying or call it twice.
                handler.removeListener(this);
            }
        };
        PeerEventListener staying = new PeerEventListener() {
            public void updateEvent(PeerEvent event) {
                received.add("staying");
            }
        };
        handler.addListener(leaving);
        handler.addListener(staying);
        // A second add of the same listener returns false, and the result below shows it still
        // gets one call per event.
        assertFalse(handler.addListener(staying));

        handler.postEvent(new FriendEvent(42, 1));
        handler.postEvent(new FriendEvent(42, 3));

        // The first event reaches both listeners; the second reaches only staying, since leaving
        // has gone.
        assertEquals("[leaving, staying, staying]", received.toString());
    }
}
