package com.zalrelix.eim.service.oscar.data.oscar;

/**
 * The stages of an OSCAR session, from the connection to the authorizer to the end.
 */
public enum ConnectionState {
    NOT_CONNECTED,
    /** Connecting to the authorization server. */
    AUTH_CONNECTING,
    /** Sending the screen name and password. */
    AUTHORIZING,
    /** Connecting to the server the authorizer named. */
    CONNECTING,
    SIGNING_ON,
    ONLINE,
    FAILED,
    DISCONNECTED
}
