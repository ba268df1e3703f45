/*
 * Point-in-time view of a server's peers and their count.
 */
package com.zalrelix.comm;

public interface ServerSnapshot {
    public PeerInfo[] getPeers();

	public int getPeerCount();
}
