package qnext.services.peernode;

import qnext.client.pending.NodeEventPersist;

/**
 * An owner of pending node events outside the contact list, whose events are saved and restored
 * with the others (see PeerNodeEventPersist).
 */
public interface PeerNodePersistListener {
    /** the owner tag under which this listener's events are saved */
    String getID();

    /** hands back one saved event of this owner */
    void restoreEvent(NodeEventPersist event);

    /** the events of this owner to save now, or null */
    NodeEventPersist[] setEvents();
}
