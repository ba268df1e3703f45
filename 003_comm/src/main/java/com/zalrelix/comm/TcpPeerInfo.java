/*
 * Host and port of a TCP peer, with a mutable state and an id. Each public construction takes the
 * next value of a class-wide counter starting at 0, while clone copies host, port, id and state
 * into a new object. state is null until setState is called.
 */
package com.zalrelix.comm;

import java.util.concurrent.atomic.AtomicLong;

public class TcpPeerInfo implements PeerInfo
	{

	private final int port;
	private final String host;

	private PeerState state;
	private long uid;

	private TcpPeerInfo(String host, int port, long uid)
		{
		this.port = port;
		this.host = host;
		this.uid = uid;
		}

	public TcpPeerInfo(String host, int port)
		{
		this(host, port, uidCounter.getAndIncrement());
		}

	public int getPort()
		{
		return port;
		}

	public String getHost()
		{
		return host;
		}

	void setState(PeerState peerState)
		{
		this.state = peerState;
		}

	public PeerState getState()
		{
		return state;
		}

	public long getUid()
		{
		return uid;
		}

	@Override
	public String toString()
		{
		return "TcpPeerInfo{" + "host='" + host + '\'' + ", port=" + port + ", state=" + state + ", uid=" + uid + '}';
		}

	private static final AtomicLong uidCounter = new AtomicLong(0);

	@Override
	protected PeerInfo clone()
		{
		TcpPeerInfo ret = new TcpPeerInfo(this.getHost(), this.getPort(), this.uid);
		ret.setState(this.getState());
		return ret;
		}
	}
