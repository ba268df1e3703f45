package com.zalrelix.eim.service.oscar.protocol.snac;

/**
 * Keys of the buddy icons the ICQ connection checks.
 */
public final class IcqIconKeys {

    /**
     * The checksum of the animated devil icon, read through ByteCodec.decode. It is empty, so no
     * icon checksum equals it.
     */
    public static final String DEVIL_ICON_HASH = "";

    private IcqIconKeys() {
    }
}
