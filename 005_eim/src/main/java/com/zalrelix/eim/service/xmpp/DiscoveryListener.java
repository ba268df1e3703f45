/*
 * Finds the server's text conference service through service discovery. sendDiscoveryRequest
 * registers this listener for both items and info replies and asks the server for its items. Each
 * items reply makes the listener send an info GET to every item. An info result that advertises
 * the MUC feature and a conference/text identity stores its sender as the status message source.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.service.xmpp.chat.PacketListener;
import com.zalrelix.eim.service.xmpp.chat.extension.protocol.DiscoveryInfoIQ;
import com.zalrelix.eim.service.xmpp.chat.extension.protocol.DiscoveryItemsIQ;
import com.zalrelix.eim.service.xmpp.chat.filter.OrFilter;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketTypeFilter;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Stanza;

import java.util.Iterator;

/**
 * Discovers the server items and passes the address of the text conference service to the status message.
 */
public class DiscoveryListener implements PacketListener {

    /**
     * The client gives access to the connection and to the status message that receives the
     * service address.
     */
    private final XmppClient client;


    public DiscoveryListener(final XmppClient client){
        this.client = client;
    }
    /**
     * Process a packet, if it is a discovery response.
     *
     * @param packet the packet.
     */
    public void onPacket(Stanza packet) {
        // Every item in an items reply gets its own info request, so N items send N GETs. Their
        // replies come back to this same listener through the shared filter.
        if (packet instanceof DiscoveryItemsIQ) {
            DiscoveryItemsIQ  rosterIQ = (DiscoveryItemsIQ)packet;
            Iterator iterator = rosterIQ.getItems();
            while (iterator.hasNext()) {
                DiscoveryItemsIQ.DiscoveryItem item = (DiscoveryItemsIQ.DiscoveryItem) iterator.next();
                DiscoveryInfoIQ iq = new DiscoveryInfoIQ();
                iq.setTo(item.getJid());
                iq.setType(IQ.IQType.GET);
                client.getConnection().sendPacket(iq);
            }
        }
        if (packet instanceof DiscoveryInfoIQ) {
            DiscoveryInfoIQ iq = (DiscoveryInfoIQ)packet;
            // Only RESULT replies that list the MUC feature are considered; errors and other
            // services are skipped.
            if (iq.getType()  == IQ.IQType.RESULT && iq.hasFeature("http://jabber.org/protocol/muc")) {
                Iterator iterator = iq.getIdentities();
                while (iterator.hasNext()) {
                    DiscoveryInfoIQ.DiscoveryIdentity item = (DiscoveryInfoIQ.DiscoveryIdentity) iterator.next();
                    // Category and type must match exactly. When several services match, the last
                    // one processed overwrites the source.
                    if (item.getCategory().equals("conference") && item.getType().equals("text")) {
                        StatusMessage status = client.getStatusMessage();
                        status.setSource(iq.getFrom());
                    }
                }
            }
        }

    }

    /**
     * The listener is registered with an OR filter over both discovery reply types before the
     * items request is sent, so neither reply type is missed.
     */
    public void sendDiscoveryRequest() {
        DiscoveryItemsIQ rosterIQ = new DiscoveryItemsIQ();
        rosterIQ.setType(IQ.IQType.GET);
        // The items request goes to the connection's server name.
        rosterIQ.setTo(client.getConnection().getServerName());
        OrFilter orFilter = new OrFilter();
        PacketTypeFilter itemsFilter = new PacketTypeFilter(DiscoveryItemsIQ.class);
        PacketTypeFilter infoFilter = new PacketTypeFilter(DiscoveryInfoIQ.class);

        orFilter.addFilter(itemsFilter);
        orFilter.addFilter(infoFilter);
        client.getConnection().addPacketListener(this, orFilter);
        client.getConnection().sendPacket(rosterIQ);
    }
}
