package com.zalrelix.eim.service.oscar.protocol.events;

import com.zalrelix.eim.service.snac.factory.SnacResponseEvent;

/**
 * Told of each reply to a SNAC request it was registered with.
 */
public interface SnacListener {
    void onSnacResponse(SnacResponseEvent event);
}
