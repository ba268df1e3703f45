/*
 * Keeps the last known presence of each buddy and tells the listeners of each change. Family 3
 * arrivals and departures are both read as a run of user info blocks. Each block of an arrival is
 * merged with the buddy's previous info and stored, and the listeners get buddyOnline. Each block
 * of a departure removes the buddy, and the listeners get buddyOffline. The map is changed under
 * the instance lock, and the listeners are called after it is released.
 */
package com.zalrelix.eim.service.oscar.data.oscar;

import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status.UserInfoBlock;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the presence of the buddies from the buddy family (0x0003): an arrival (0x000b) holds
 * one user info block per buddy, a departure (0x000c) names the buddies that left.
 */
public final class BuddyInfoTracker implements SnacProcessor.PacketListener {
    public static final int FAMILY = 0x0003;
    public static final int ARRIVED = 0x000B;
    public static final int DEPARTED = 0x000C;

    private final List<BuddyInfoListener> listeners = new CopyOnWriteArrayList<BuddyInfoListener>();
    /**
     * Screen name to the last presence; it is read back as the previous info so the next arrival
     * can keep away time, capabilities and status text.
     */
    private final Map<ScreenName, BuddyInfo> buddies = new HashMap<ScreenName, BuddyInfo>();

    public BuddyInfoTracker(final SnacProcessor processor) {
        processor.addPacketListener(this);
    }

    /** Adds the listener at the position given, so a listener at 0 hears of changes first. */
    public void addListener(final int index, final BuddyInfoListener listener) {
        if (!listeners.contains(listener)) {
            // The index is clamped into 0..size, so -5 becomes 0, and 9 with two listeners becomes
            // 2; a listener already present is not added again.
            listeners.add(Math.min(Math.max(0, index), listeners.size()), listener);
        }
    }

    public void removeListener(final BuddyInfoListener listener) {
        listeners.remove(listener);
    }

    public void onSnacPacket(final SnacPacketEvent event) {
        final SnacPacket packet = event.getSnacPacket();
        if (FAMILY != packet.getFamily() || (ARRIVED != packet.getSubtype() && DEPARTED != packet.getSubtype())) {
            return;
        }
        // One timestamp serves every block of the packet, so buddies in the same SNAC get the same
        // away, idle and capability times.
        final Date now = new Date();
        int pos = 0;
        while (pos < packet.getData().getLength()) {
            final UserInfoBlock block;
            try {
                block = UserInfoBlock.read(packet.getData(), pos);
            } catch (IllegalArgumentException cutShort) {
                return;
            }
            pos = block.getEnd();
            final ScreenName buddy = block.getScreenName();
            if (ARRIVED == packet.getSubtype()) {
                final BuddyInfo info;
                synchronized (this) {
                    info = BuddyInfo.read(block, buddies.get(buddy), now);
                    buddies.put(buddy, info);
                }
                for (final BuddyInfoListener listener : listeners) {
                    listener.buddyOnline(this, buddy, info);
                }
            } else {
                synchronized (this) {
                    // The remove and the buddyOffline events happen even for a buddy that was
                    // never stored.
                    buddies.remove(buddy);
                }
                for (final BuddyInfoListener listener : listeners) {
                    listener.buddyOffline(this, buddy);
                }
            }
        }
    }
}
