package com.zalrelix.eim.service.oscar.protocol.snac;

/**
 * Keys of the buddy icons the ICQ connection checks.
 */
public final class IcqIconKeys {

    /**
     * The checksum of the animated devil icon. The original value is a hidden string that the
     * first commit does not hold, and it is not supplied here.
     */
    public static final String DEVIL_ICON_HASH = "";

    private IcqIconKeys() {
    }
}
