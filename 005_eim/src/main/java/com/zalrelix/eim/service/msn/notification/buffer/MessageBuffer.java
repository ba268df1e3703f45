package com.zalrelix.eim.service.msn.notification.buffer;

/**
 * The messages a service session holds back until it is ready to send them; ServiceListener's
 * flush sends them.
 */
public interface MessageBuffer {
}
