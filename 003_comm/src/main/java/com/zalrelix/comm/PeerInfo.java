/*
 * Read-only view of a peer: state, port, host and id.
 */
package com.zalrelix.comm;

public interface PeerInfo {
        public enum PeerState { HALF_OPEN, CONNECTED, MESSAGE_RECEIVED, MESSAGE_SEND, IDLLE,DISCONNECTED,EXCEPTION }

	PeerState getState();

	int getPort();

	String getHost();

	long getUid();
}
