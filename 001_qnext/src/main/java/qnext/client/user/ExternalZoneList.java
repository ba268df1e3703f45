/*
 * Keeps the external zones a peer client has learned, each tied to the PeerThread it arrived on,
 * and mirrors each added zone into the client's external node list. addZone, removeZonesOfThread
 * and getUniqueZones do nothing unless the owning client allows external peer zones. addZone never
 * checks for an existing id, so one id can sit in the list several times; getUniqueZones collapses
 * these, and removeZonesOfThread drops the external node only when the last entry of an id is
 * gone.
 */
package qnext.client.user;

import java.util.ArrayList;

import qnext.client.server.PeerThread;

public class ExternalZoneList {
    private PeerNodeClient client;
    /**
     * Raw list of ExternalZone entries, guarded by this object's lock; the private helpers below
     * are the only code that touches it.
     */
    private ArrayList zones = new ArrayList();

    public ExternalZoneList(PeerNodeClient peernodeclient) {
        this.client = peernodeclient;
    }

    private synchronized int getZoneCount() {
        return this.zones.size();
    }

    private synchronized ExternalZone getZoneAt(int i) {
        return (ExternalZone)this.zones.get(i);
    }

    private synchronized boolean addZoneEntry(ExternalZone externalzone) {
        return this.zones.add(externalzone);
    }

    private synchronized boolean removeZoneEntry(ExternalZone externalzone) {
        return this.zones.remove(externalzone);
    }

    /**
     * Returns null, not an empty list, when zones are disallowed. Keeps the first entry of each id
     * in list order, so ids [4, 7, 4] give the first 4 and then 7.
     */
    protected synchronized ArrayList getUniqueZones() {
        if (!this.client.allowsExternalPeerZones())
            return null;

        ArrayList arraylist = new ArrayList();

        for (int i = 0; i < getZoneCount(); i++) {
            ExternalZone externalzone = getZoneAt(i);
            boolean flag = false;
            for (int j = 0; j < arraylist.size(); j++) {
                if (((ExternalZone)arraylist.get(j)).getId() != externalzone.getId())
                    continue;
                flag = true;
                break;
            }

            if (!flag)
                arraylist.add(externalzone);
        }

        return arraylist;
    }

    /**
     * Name match ignores case and returns the first hit; a null name matches nothing, since
     * equalsIgnoreCase(null) is false.
     */
    public synchronized ExternalZone findZoneByName(String s) {
        for (int i = 0; i < getZoneCount(); i++) {
            ExternalZone externalzone = getZoneAt(i);
            if (externalzone.getName().equalsIgnoreCase(s))
                return externalzone;
        }

        return null;
    }

    public synchronized ExternalZone findZoneById(int i) {
        for (int j = 0; j < getZoneCount(); j++) {
            ExternalZone externalzone = getZoneAt(j);
            if (externalzone.getId() == i)
                return externalzone;
        }

        return null;
    }

    protected boolean addZone(ExternalZone externalzone) {
        if (!this.client.allowsExternalPeerZones())
            return false;

        // The node is added outside the lock and before the entry is stored, and it is added again
        // on every call, even when an entry with this id already exists.
        this.client.getPeerExternalNodeList().addNode(externalzone.getName(), externalzone.getDescription(), externalzone.getType(), externalzone.getId(), externalzone.getFlags());
        synchronized (this) {
            addZoneEntry(externalzone);
        }

        return true;
    }

    protected synchronized boolean removeZonesOfThread(PeerThread peerthread) {
        if (!this.client.allowsExternalPeerZones())
            return false;

        // Walks backwards so removing an entry does not shift the indices still to be visited.
        for (int i = getZoneCount() - 1; i >= 0; i--) {
            ExternalZone externalzone = getZoneAt(i);
            if (externalzone.getThread() == peerthread) {
                removeZoneEntry(externalzone);
                // drop the external node once no zone with this id is left
                if (findZoneById(externalzone.getId()) == null)
                    this.client.getPeerExternalNodeList().removeNode(externalzone.getId());
            }
        }

        return true;
    }
}
