package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.util.Set;

/**
 * Told of the changes of the privacy mode and of the allowed and blocked buddies; each buddy
 * change comes with both sets as they are after it.
 */
public interface PrivacyListListener {
    void onPrivacyModeChanged(PrivacyList list, PrivacyMode oldMode, PrivacyMode newMode);

    void onBuddyBlocked(PrivacyList list, Set allowed, Set blocked, ScreenName screenName);

    void onBuddyUnblocked(PrivacyList list, Set allowed, Set blocked, ScreenName screenName);

    void onBuddyAllowed(PrivacyList list, Set allowed, Set blocked, ScreenName screenName);

    void onBuddyDisallowed(PrivacyList list, Set allowed, Set blocked, ScreenName screenName);
}
