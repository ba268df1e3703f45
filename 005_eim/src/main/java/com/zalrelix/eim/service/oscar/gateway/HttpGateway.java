package com.zalrelix.eim.service.oscar.gateway;

import com.zalrelix.comm.http.IHttpClient;

/**
 * One session on the OSCAR HTTP gateway: the server and session id from the hello reply, the
 * gateway index, the POST sequence and the state set by the replies (0 opening, 1 established,
 * 2 login refused, 3 closed by the server).
 */
public final class HttpGateway {
	private final IHttpClient postClient;
	private final IHttpClient getClient;
	private final String serverName;
	private final String address;
	private final int index;
	private int sequence;
	private volatile int state = 0;

	HttpGateway(IHttpClient postClient, IHttpClient getClient, String serverName, String address, int index, int sequence) {
		this.postClient = postClient;
		this.getClient = getClient;
		this.serverName = serverName;
		this.address = address;
		this.index = index;
		this.sequence = sequence;
	}

	public IHttpClient getPostClient() {
		return postClient;
	}

	public IHttpClient getGetClient() {
		return getClient;
	}

	public int getIndex() {
		return index;
	}

	public synchronized int getSequence() {
		return sequence;
	}

	/** The session id the gateway gave in its hello reply. */
	public String getId() {
		return address;
	}

	public String getGetUrl() {
		return "http://" + serverName + "/monitor?sid=" + address;
	}

	/** Each POST takes the next sequence number. */
	public synchronized String getPostUrl() {
		return "http://" + serverName + "/data?sid=" + address + "&seq=" + (sequence++);
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/** Refused at login or closed by the server. */
	public boolean isClosed() {
		return state == 2 || state == 3;
	}

	@Override
	public String toString() {
		return "HttpGateway: server=" + serverName + ", sid=" + address + ", index=" + index + ", sequence=" + sequence + ", state=" + state;
	}
}
