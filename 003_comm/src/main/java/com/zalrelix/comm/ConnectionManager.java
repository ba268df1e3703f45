package com.zalrelix.comm;

import com.zalrelix.comm.common.FilterChain;
import com.zalrelix.comm.common.ISession;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

public interface ConnectionManager
	{
	/**
	 * Starts the server.
	 */
	void start() throws IOException;

	/**
	 * Stops the server.
	 */
	void stop();

	/**
	 * Clears all runtime stats.
	 */
	void clear();

	/**
	 * Returns the current statistical snapshot of the server.
	 */
	ServerSnapshot getSnapshot();

	/**
	 * Sets the timeouts.
	 */
	void setTimeouts(long[] nioTimeouts);

	/**
	 * Adds a trusted host.
	 */
	void addTrustedHost(String dApprovedHost) throws UnknownHostException;

	/**
	 * Adds a local IP address.
	 */
	public void addLocalAddress(InetAddress inetAddress);

	public void removeLocalAddress(InetAddress inetAddress);

	/**
	 * Adds a remote host.
	 */
	public void addRemoteHost(String inetAddress) throws UnknownHostException;

	/**
	 * Returns the set of sessions.
	 */
	public Set<ISession> getSessions();

	/**
	 * Returns the FilterChain.
	 */
	public FilterChain getConfig();

	/**
	 * Called when the state or other relevant information of a {@link PeerInfo} changes
	 * 
	 * @param source peer that has notified
	 * @param eventMessage content of the notification
	 */
	public void onPeerEvent(PeerInfo source, Object eventMessage);

	}
