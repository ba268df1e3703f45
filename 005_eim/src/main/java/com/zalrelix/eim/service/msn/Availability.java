package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.service.messenger.protocol.ListType;

/**
 * Pairs an availability flag with the ListType it concerns.
 */
public interface Availability {
    boolean isAvailable();

    ListType getListType();
}
