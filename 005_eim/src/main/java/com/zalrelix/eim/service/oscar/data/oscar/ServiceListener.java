package com.zalrelix.eim.service.oscar.data.oscar;

import java.util.Collection;

/**
 * Told when the services of a session's SNAC families come and go.
 */
public interface ServiceListener {
    void servicesAdded(OscarSession session, Collection services);

    void servicesRemoved(OscarSession session, Collection services);
}
