/*
 * Holds the peer array as given, without copying, together with the server's uptime in
 * milliseconds. toString prints a null array as null, while getPeerCount needs a non-null one.
 */
package com.zalrelix.comm;

import java.util.Arrays;

public class TcpServerSnapshot implements ServerSnapshot {
    private final PeerInfo[] peers;
    private final long upTimeMs;

    public TcpServerSnapshot(PeerInfo[] tcpPeerInfo, long upTimeMs) {
        this.peers = tcpPeerInfo;
        this.upTimeMs = upTimeMs;
    }

    @Override
    public PeerInfo[] getPeers() {
        return peers;
    }

	public int getPeerCount() {
		return peers.length;
	}

    public long getUpTimeMs() {
        return upTimeMs;
    }

    @Override
    public String toString() {
        return "TcpServerSnapshot{" +
                "peers=" + (peers == null ? null : Arrays.asList(peers)) +
                ", upTimeMs=" + upTimeMs +
                '}';
    }
}
