package com.zalrelix.eim.service.oscar.core.session.protocol.service.info;

/**
 * Whether the ICQ meta service (SNAC family 0x15) can take requests.
 */
public enum ServiceStatus {
    READY,
    UNAVAILABLE
}
