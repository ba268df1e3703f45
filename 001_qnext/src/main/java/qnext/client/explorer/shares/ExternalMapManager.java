/*
 * Holds the external map entries, each joining a client key, a subscriber, a maintainSubs flag and
 * a zone ID. Lookups walk the list under its lock and match via ExternalMap.equals against a probe
 * built from the same four values. addMapping refuses an entry equal to one already stored.
 * compact drops entries whose client matches no subscriber under the protocols node.
 */
package qnext.client.explorer.shares;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.client.user.ProtocolContainer;
import qnext.services.peernode.ClientSubscriber;

public class ExternalMapManager {

    /**
     * Each loop over the list holds the list's own monitor, the same lock its single calls use, so
     * a scan sees no concurrent add or remove.
     */
    private final List maps = Collections.synchronizedList(new ArrayList());

    /**
     * Walks backwards so that removing entry m never shifts entries not yet visited. An entry
     * stays when some ProtocolContainer child has a ClientSubscriber whose identifier equals the
     * entry's client.
     */
    public void compact(ClientContext server) {
        PeerNode[] nodes = server.getAccountManager().getAccount().getPeerTree().getProtocolsNode().getChildren();
        synchronized(maps) {
            for(int m = maps.size() - 1; m >= 0; m --) {
                ExternalMap map = (ExternalMap) maps.get(m);
                boolean found = false;
                for(int i = 0; i < nodes.length && !found; i ++) {
                    if(nodes[i] instanceof ProtocolContainer) {
                        ProtocolContainer cont = (ProtocolContainer) nodes[i];
                        if(cont.getSubscriber() instanceof ClientSubscriber) {
                            ClientSubscriber sub = (ClientSubscriber) cont.getSubscriber();
                            found = map.getClient().equals(sub.getIdentifier());
                        }
                    }
                }
                if(!found) {
                    removeMapping(map);
                }
            }
        }
    }

    public int size() {
        return (maps.size());
    }

    public ExternalMap get(int index) {
        return((ExternalMap) maps.get(index));
    }

    public Object[] toArray() {
        return (maps.toArray());
    }

    /**
     * Returns the zone ID of each entry matching both client and subscriber, whatever its
     * maintainSubs flag, in list order; returns an empty array, not null, when none match.
     */
    public int[] find(String client, String subscriber) {
        ArrayList val = new ArrayList();
        synchronized(maps) {
            ExternalMap map;
            for(int i = 0; i < maps.size(); i ++) {
                map = (ExternalMap) maps.get(i);
                if(map.getClient().equals(client) && map.getSubscriber().equals(subscriber)) {
                    val.add(Integer.valueOf(map.getZoneID()));
                }
            }
        }
        int res[] = new int[val.size()];
        for(int r = 0; r < val.size(); r ++) {
            res[r] = ((Integer) val.get(r)).intValue();
        }
        return (res);
    }

    /**
     * Returns the entries whose client matches, in list order; an empty array when none do.
     */
    public Object[] find(String client) {
        ArrayList val = new ArrayList();
        synchronized(maps) {
            ExternalMap map;
            for(int i = 0; i < maps.size(); i ++) {
                map = (ExternalMap) maps.get(i);
                if(map.getClient().equals(client)) {
                    val.add(map);
                }
            }
        }
        return (val.toArray());
    }

    public Object[] find(int zoneId) {
        ArrayList val = new ArrayList();
        synchronized(maps) {
            ExternalMap map;
            for(int i = 0; i < maps.size(); i ++) {
                map = (ExternalMap) maps.get(i);
                if(map.getZoneID() == zoneId) {
                    val.add(map);
                }
            }
        }
        return (val.toArray());
    }

    /**
     * Returns the stored instance that equals a probe built from the arguments, or null if there
     * is none.
     */
    public ExternalMap findMapping(String client, String subscriber, boolean maintainSubs, int zoneId) {
        ExternalMap map = new ExternalMap(client, subscriber, maintainSubs, zoneId);
        synchronized(maps) {
            for(int i = 0; i < maps.size(); i ++) {
                ExternalMap current = (ExternalMap) maps.get(i);
                if(current.equals(map)) {
                    return(current);
                }
            }
        }
        return (null);
    }

    /**
     * A null client or subscriber is rejected with false; false is also returned when an equal
     * entry is already stored, and true only when a new entry is added.
     */
    public boolean addMapping(String client, String subscriber, boolean maintainSubs, int zoneId) {
        if(client != null && subscriber != null) {
            ExternalMap map = findMapping(client, subscriber, maintainSubs, zoneId);
            if(map == null) {
                map = new ExternalMap(client, subscriber, maintainSubs, zoneId);
                maps.add(map);
                return (true);
            }
        }
        return (false);
    }

    public boolean removeMapping(ExternalMap map) {
        return (maps.remove(map));
    }

    /**
     * Removes the stored entry equal to the arguments and reports whether one was found.
     */
    public boolean removeMapping(String client, String subscriber, boolean maintainSubs, int zoneId) {
        ExternalMap map = findMapping(client, subscriber, maintainSubs, zoneId);
        if(map != null) {
            maps.remove(map);
            return (true);
        }
        return (false);
    }

}
