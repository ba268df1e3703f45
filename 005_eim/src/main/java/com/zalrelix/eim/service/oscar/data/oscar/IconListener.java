package com.zalrelix.eim.service.oscar.data.oscar;

import com.zalrelix.eim.service.oscar.protocol.ByteValue;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.IconInfo;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * Told of the icons of the buddies: the hash a buddy announces, requests under way and the data
 * that came. loadUrl marks an animated icon, whose data is the address to load it from.
 */
public interface IconListener {
    /** The buddy announced no icon. */
    void iconCleared(IconManager manager, ScreenName buddy);

    void hashReceived(IconManager manager, ScreenName buddy, IconInfo icon, boolean loadUrl);

    void requestPending(IconManager manager, ScreenName buddy, IconInfo icon, boolean loadUrl);

    /**
     * @param data       the icon (or the address of an animated one); null when the server had
     *                   none
     * @param successful false when the request failed
     */
    void iconReceived(IconManager manager, ScreenName buddy, IconInfo icon, ByteValue data, boolean successful, boolean loadUrl);
}
