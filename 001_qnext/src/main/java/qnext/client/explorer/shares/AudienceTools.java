/*
 * Decides whether a contact node belongs to one zone's audience, and adds it or removes it.
 * Email-only contacts, external-protocol contacts and external-protocol groups are kept as entries
 * in the account's external map list. Native peers carry zone IDs in their own zones list instead.
 * The public add and remove methods check membership first and call applyAudience only when the
 * state must flip, because applyAudience toggles rather than sets. Each applied change ends with
 * an adapter refresh when an adapter is present.
 */
package qnext.client.explorer.shares;

import java.util.ArrayList;

import qnext.client.server.ClientContext;
import qnext.client.user.EmailClientNode;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ProtocolContainer;
import qnext.client.user.Zone;
import qnext.client.user.AccountZoneList;
import qnext.services.peernode.ClientSubscriber;

public class AudienceTools {

    /**
     * Client key under which email-only contacts are stored in the external maps, with the email
     * address as the subscriber.
     */
    protected static final String emailCustomType = "Email:Custom";

    private ClientContext server;
    private Zone zone;
    private AudienceAdapter adapter;

    public AudienceTools(ClientContext server, AudienceAdapter adapter, Zone zone) {
        this.server = server;
        this.zone = zone;
        this.adapter = adapter;
    }

    /**
     * Returns false for input that is not a PeerNode, or when no zone is set. The branches are
     * tested in the same order as in applyAudience, so a parentless email client is classified
     * before the external and group cases.
     */
    private boolean isInAudience(Object node) {
        if (!(node instanceof PeerNode)) {
            return false;
        }
        if (zone == null) {
            return false;
        }
        PeerNode peer = (PeerNode) node;
        if (peer.isEmailClient() && peer.getParent() == null) {
            EmailClientNode email = (EmailClientNode) node;
            return (server.getAccountManager().getAccount().getExternalMaps().findMapping(emailCustomType, email.getEmailAddress(), false, zone.getZoneID()) != null);
        }
        if (peer.isExternalClient()) {
            ExternalPeerNode external = (ExternalPeerNode) node;
            return (server.getAccountManager().getAccount().getExternalMaps().findMapping(external.getSubscriber().getClient().getIdentifier(), external.getSubscriber().getIdentifier(), false, zone.getZoneID()) != null);
        }
        if (peer.isGroup() && peer.getContainer().isExternalProtocol()) {
            ProtocolContainer cont = (ProtocolContainer) peer.getContainer();
            // Groups are looked up by the container subscriber's identifier and the group name
            // with maintainSubs true, unlike the two contact cases above, which pass false.
            return (server.getAccountManager().getAccount().getExternalMaps().findMapping(((ClientSubscriber) cont.getSubscriber()).getIdentifier(), peer.getName(), true, zone.getZoneID()) != null);
        }
        // For native peers, each ID in peer.zones is resolved through the account zone list and
        // compared by reference with this zone; membership needs the very same Zone object.
        AccountZoneList zl = server.getAccountManager().getAccount().getZoneList();
        for (int r = 0; r < peer.zones.size(); r++) {
            if (zone == zl.getZone(peer.zones.get(r))) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Toggles the node out only when it is currently a member and returns true; a non-member is
     * left untouched and false is returned.
     */
    public boolean removeNodeFromAudience(PeerNode node) {
        if (isInAudience(node)) {
            applyAudience(node);
            return true;
        }
        return false;
    }

    /**
     * Toggles the node in only when it is not yet a member, so calling this twice adds the node
     * once and the second call returns false.
     */
    public boolean addNodeToAudience(PeerNode node) {
        if (!isInAudience(node)) {
            applyAudience(node);
            return true;
        }
        return false;
    }

    /**
     * Flips the node's membership. An existing external map entry is removed and a missing one is
     * added; for native peers the zone is added or toggled. Does nothing when node or zone is
     * null.
     */
    private void applyAudience(PeerNode node) {
        if (node != null && zone != null) {
            try {
                if (node.isEmailClient() && node.getParent() == null) {
                    EmailClientNode email = (EmailClientNode) node;
                    ExternalMapManager maps = server.getAccountManager().getAccount().getExternalMaps();
                    ExternalMap map = maps.findMapping(emailCustomType, email.getEmailAddress(), false, zone.getZoneID());
                    if (map != null) {
                        // Removes with the found map's own client, subscriber and zone ID, so the
                        // stored entry is the one taken out.
                        maps.removeMapping(map.getClient(), map.getSubscriber(), false, map.getZoneID());
                    } else {
                        maps.addMapping(emailCustomType, email.getEmailAddress(), false, zone.getZoneID());
                    }
                    return;
                }
                if (node instanceof ExternalPeerNode) {
                    ExternalPeerNode pnode = (ExternalPeerNode) node;

                    ExternalMapManager maps = server.getAccountManager().getAccount().getExternalMaps();
                    ExternalMap map = maps.findMapping(pnode.getSubscriber().getClient().getIdentifier(), pnode.getSubscriber().getIdentifier(), false, zone.getZoneID());
                    if (map != null) {
                        maps.removeMapping(map.getClient(), map.getSubscriber(), false, map.getZoneID());
                    } else {
                        maps.addMapping(pnode.getSubscriber().getClient().getIdentifier(), pnode.getSubscriber().getIdentifier(), false, zone.getZoneID());
                    }
                    return;
                }
                if (node.isGroup() && node.getContainer().isExternalProtocol()) {
                    ProtocolContainer cont = (ProtocolContainer) node.getContainer();

                    ExternalMapManager maps = server.getAccountManager().getAccount().getExternalMaps();
                    ClientSubscriber sub = (ClientSubscriber) cont.getSubscriber();
                    ExternalMap map = maps.findMapping(sub.getIdentifier(), node.getName(), true, zone.getZoneID());
                    if (map != null) {
                        maps.removeMapping(map.getClient(), map.getSubscriber(), true, map.getZoneID());
                    } else {
                        maps.addMapping(sub.getIdentifier(), node.getName(), true, zone.getZoneID());
                    }
                    return;
                }
                int localUID = server.getLocalUid();
                // For native peers, membership picks the direction: a non-member is added after
                // the clean-up loops, and a member is toggled below.
                boolean needToAdd = !isInAudience(node);
                if (needToAdd) {
                    ArrayList zones = server.getAccountManager().getAccount().getPeerTree().getVisibleNodes(false, true, true, false, true, true, true);
                    // When a node with UID -105 or -106 is added, the zone is toggled on every
                    // other node already in this audience. Skipped are the local user, nodes in a
                    // non-Qnext container, and nodes that are neither peer clients, groups nor
                    // those two UIDs.
                    if (node.getUID() == -105 || node.getUID() == -106) {
                        for (int r = 0, len = zones.size(); r < len; r++) {
                            Object zo = zones.get(r);
                            if (!(zo instanceof PeerNode)) {
                                continue;
                            }
                            // This local variable named zone shadows the field, which is why
                            // this.zone supplies the zone ID in the loops.
                            PeerNode zone = (PeerNode) zo;
                            if (zone.getUID() == localUID) {
                                continue;
                            }
                            if (zone.getContainer() != null && !zone.getContainer().isQnextProtocol()) {
                                continue;
                            }
                            if (!zone.isPeerClient() && !zone.isGroup() && zone.getUID() != -105 && zone.getUID() != -106) {
                                continue;
                            }
                            if (!isInAudience(zone)) {
                                continue;
                            }
                            zone.zones.toggleZone(this.zone.getZoneID(), false);
                        }
                    } else if (node instanceof PeerNodeClient || node.isGroup()) {
                        if (node.getContainer().isQnextProtocol()) {
                            for (int r = 0, len = zones.size(); r < len; r++) {
                                Object zo = zones.get(r);
                                if (!(zo instanceof PeerNode)) {
                                    continue;
                                }
                                PeerNode zone = (PeerNode) zo;
                                if ((zone.getUID() == -105 || zone.getUID() == -106) && isInAudience(zone)) {
                                    zone.zones.toggleZone(this.zone.getZoneID(), false);
                                }
                            }
                        }
                    }
                    // The node itself gets the zone only after the loops have run.
                    node.zones.addZone(this.zone.getZoneID(), false);
                    return;
                }
                // A member is toggled unless it is the local user, so this path never toggles the
                // zone on the local user.
                if (node.getUID() != localUID) {
                    node.zones.toggleZone(zone.getZoneID(), false);
                }
            } finally {
                // Runs on every exit from the try, including the early returns after each external
                // map change, so each applied change triggers one refresh.
                if (adapter != null) {
                    adapter.refresh();
                }
            }
        }
    }
}
