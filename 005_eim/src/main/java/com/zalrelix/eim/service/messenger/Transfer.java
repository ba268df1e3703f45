package com.zalrelix.eim.service.messenger;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ServiceListener;

/**
 * A file transfer with a contact over an MSN service session.
 */
public interface Transfer {
    /**
     * The contact on the other end.
     */
    UidUser getId();

    String getFileName();

    /**
     * The service session the transfer runs in.
     */
    ServiceListener getSession();
}
