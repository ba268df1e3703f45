package com.zalrelix.eim.service.msn.listener;

import com.zalrelix.eim.service.listener.ConnectionListener;
import com.zalrelix.eim.service.listener.ContactListener;
import com.zalrelix.eim.service.listener.InvitationListener;
import com.zalrelix.eim.service.listener.RoutingListener;
import com.zalrelix.eim.service.listener.SessionListener;
import com.zalrelix.eim.service.listener.TransferStateListener;

/**
 * Hears every kind of event of an MSN service session at once.
 */
public interface CompositeListener extends ContactListener, SessionListener, ConnectionListener,
        InvitationListener, TransferStateListener, RoutingListener {
}
