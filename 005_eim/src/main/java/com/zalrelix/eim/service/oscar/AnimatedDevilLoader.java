package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * Gets the animated pictures ("devils") that ICQ buddies show instead of a buddy icon.
 */
interface AnimatedDevilLoader {

    /**
     * Asks for the picture with the given id shown by the buddy.
     */
    void load(ScreenName buddy, String id);

    /**
     * Hands in the address the icon server gave for the id; a null address means the picture
     * cannot be had.
     */
    void complete(ScreenName buddy, String id, String url);
}
