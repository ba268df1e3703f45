package com.zalrelix.eim.service.session;

import com.zalrelix.eim.model.UidGroup;

/**
 * Group uid of a Yahoo! contact list.
 */
final class UidGroupImpl extends UidGroup {

    /**
     * Shared default group instance.
     */
    static final UidGroupImpl DEFAULT_GROUP = new UidGroupImpl();

    private UidGroupImpl() {
        super(false, null);
    }

    UidGroupImpl(String name) {
        super(name);
    }
}
