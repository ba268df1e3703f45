/*
 * Mutable holder for the destination host, port, connect timeout in milliseconds and optional
 * proxy that FactorySocket.connect reads when it opens a socket.
 */
package com.zalrelix.comm;

/**
 *The packet of destination connection info used by clients and servers (HTTP, TCP) 
 *It has four parameters:
 * <br> host name
 * <br> port
 * <br> connect timeout
 * <br> proxy
 */
public class PropertiesConnection implements IPropertiesConnection{
	private ProxyEx proxy;
	private String hostName;
	private int port;
	private int timeOutMs;
	
	public PropertiesConnection(String dstHost, int dstPort, ProxyEx prx) {
		// An omitted timeout is stored as -1, which FactorySocket replaces with its configured
		// default. An omitted proxy is null, meaning a direct connection.
		this(dstHost, dstPort, -1, prx);
	}
	public PropertiesConnection(String dstHost, int dstPort, int timeOutMs, ProxyEx prx) {
		this.proxy = prx;
		this.hostName = dstHost;
		this.port = dstPort;
		this.timeOutMs = timeOutMs;
	}	
	public PropertiesConnection(String hostName, int port){
		this(hostName, port, null);
	}
	public PropertiesConnection(String hostName, int port, int timeOutMs){
		this(hostName, port, timeOutMs, null);
	}
		
	public String getHostName() {
		return hostName;
	}
	public int getPort() {
		return port;
	}
	public ProxyEx getProxy() {
		return proxy;
	}
	public int getTimeOutMs() {
		return timeOutMs;
	}
	public void setConnectTimeOut(int timeOutMs) {
		this.timeOutMs = timeOutMs;
	}
	public void setProxy(ProxyEx prx) {
		this.proxy = prx;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	@Override
	public PropertiesConnection clone() {
		// A non-null proxy is cloned through its own clone method, while a null proxy stays null.
		return new PropertiesConnection(hostName, port, timeOutMs, proxy != null ? proxy.clone() : null);
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(32);
		sb.append(getHostName());
		sb.append(':').append(getPort());
		// The timeout is not part of the text form.
		sb.append(", proxy:").append(getProxy());
		return sb.toString();
	}
}
