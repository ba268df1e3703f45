package com.zalrelix.eim.service.msn.session;

import com.zalrelix.eim.model.UidGroup;

/**
 * The store behind a notification session: it sends what was queued, binds groups and knows its
 * service.
 */
public interface OfflineMessageStore {
    /**
     * Sends the output queued so far.
     */
    void flush();

    /**
     * The service (a ServiceContext) the store works for.
     */
    Object getServiceContext();

    /**
     * Binds a group created on the server to the group it replaces.
     */
    void bindGroup(UidGroup current, UidGroup previous);

    /**
     * Drops a group the server removed.
     */
    void unbindGroup(UidGroup group);
}
