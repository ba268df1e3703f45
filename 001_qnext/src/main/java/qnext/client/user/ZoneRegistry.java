/*
 * Maps integer ids to PeerInfo objects in a Hashtable; an absent id gives null, and putting an
 * existing id replaces its entry.
 */
package qnext.client.user;

import java.util.Hashtable;

public final class ZoneRegistry {

    private Hashtable zones = new Hashtable();

    protected PeerInfo findInfo(int id) {
        return (PeerInfo) this.zones.get(id);
    }

    protected void putInfo(int id, PeerInfo info) {
        this.zones.put(id, info);
    }

    protected void removeInfo(int id) {
        this.zones.remove(new Integer(id));
    }
}
