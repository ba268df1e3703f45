package com.zalrelix.eim.service.msn.listener;

import com.zalrelix.eim.service.listener.ListenerAdapter;

/**
 * Base of a listener that hears every event of an MSN service session; the events it does not
 * handle are ignored.
 */
public abstract class ConnectionListenerBase extends ListenerAdapter implements CompositeListener {
}
