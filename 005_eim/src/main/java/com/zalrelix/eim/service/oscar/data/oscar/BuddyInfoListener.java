package com.zalrelix.eim.service.oscar.data.oscar;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * Told when a buddy signs on or changes its presence, and when it signs off.
 */
public interface BuddyInfoListener {
    void buddyOnline(BuddyInfoTracker tracker, ScreenName buddy, BuddyInfo info);

    void buddyOffline(BuddyInfoTracker tracker, ScreenName buddy);
}
