/*
 * Wraps one presence packet as an auth stage whose type is fixed at -1 rather than passed in.
 */
package com.zalrelix.eim.service.xmpp.request;

import com.zalrelix.eim.service.xmpp.error.PresencePacket;

public class UnprioritizedItem implements AuthStage {
    private PresencePacket item;

    public UnprioritizedItem(PresencePacket presencePacket) {
        item = presencePacket;
    }

    public PresencePacket getItem() {
        return item;
    }

    public int getType() {
        return -1;
    }
}
