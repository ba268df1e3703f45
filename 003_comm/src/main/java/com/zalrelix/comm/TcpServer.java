/*
 * Runs a TCP server through a ServerAcceptor and keeps a TcpPeerInfo record for each accepted
 * session. The constructor builds the filter chain: a black-list filter, plus a server-side SSL
 * filter when the settings hold an SSLContext. start resolves the listen address, lets subclasses
 * adjust the configuration through onConfigure, and binds. The inner SessionHandler sees each
 * session event, updates that session's record under peerInfoAttrKey and forwards the event to the
 * user handler. The snapshot, close-by-uid and send-to-peer methods then find sessions through
 * that record, using the address bound by start.
 */
package com.zalrelix.comm;

import com.zalrelix.comm.common.FilterChain;
import com.zalrelix.comm.common.IHandler;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IdleStatus;
import com.zalrelix.comm.filter.BlackListFilter;
import com.zalrelix.comm.filter.SslFilter;
import com.zalrelix.comm.socket.nio.ConfigServerAcceptor;
import com.zalrelix.comm.socket.nio.ServerAcceptor;
import com.zalrelix.comm.util.CommLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Set;

import javax.net.ssl.SSLContext;

public class TcpServer implements ConnectionManager {
	
	private static final boolean logInfoEnabled = CommLogger.getLogger().canLogInfo("TCPSer");
	/**
	 * Session attribute key for the session's TcpPeerInfo. It is set in sessionCreated before the
	 * user handler sees the session.
	 */
	public static final String peerInfoAttrKey = "TcpPeerInfo.attr.key";
	private static final String blackListFilterKey = "BlackList.Filter.Name.Key";

	private final SslSettings config;
	
	private final ServerAcceptor acceptor;
	private final BlackListFilter blackListFilter;
	private final SessionHandler sessionHandler;
	private final ConfigServerAcceptor configAcceptor;

	private final IHandler userHandler;
	private SocketAddress localAddress;
	/**
	 * Wall-clock milliseconds recorded once binding succeeds. getSnapshot reports uptime as the
	 * current time minus this value.
	 */
	private long startTime;
	 
	TcpServer(SslSettings config, IHandler userHandler){
		this.config = config;
		acceptor = new ServerAcceptor();
		this.userHandler = userHandler;
		sessionHandler = new SessionHandler();
		blackListFilter = new BlackListFilter();
		startTime = 0;
		configAcceptor = new ConfigServerAcceptor();
		// Filters are installed at construction, so the chain already exists when onConfigure
		// receives the configuration before binding.
		configureFilters();
	}
	
/**
 * Hook for subclasses to configure the acceptor
 * @param ca : configurator 
 */
	protected void onConfigure(ConfigServerAcceptor ca){};
	
	protected IHandler getUserHandler(){return userHandler;}
	
	private void configureFilters(){
		FilterChain fChain = configAcceptor.getFilterChain();
		// The black-list filter is added first and the SSL filter, when present, after it.
		fChain.addFilter(blackListFilterKey, blackListFilter);
		SSLContext sslCtx = config.getSslContext();
		if(null != sslCtx){
			installSslFilter(fChain, sslCtx);
		}
		// Address reuse lets the port be bound again while connections from a previous run are
		// still closing.
		configAcceptor.setReuseAddress(true);
	}
	
	public final void start() throws IOException{
		// Without a configured host, the socket address is the wildcard address for the port, so
		// the server listens on every local interface.
		if(config.getHost() != null)
			localAddress = new InetSocketAddress(config.getHost(), config.getPort());
		else
			localAddress  = new InetSocketAddress(config.getPort());
		
		onConfigure(configAcceptor);
		acceptor.bind(localAddress, sessionHandler, configAcceptor);
		// If bind throws, the IOException propagates and startTime keeps its earlier value.
		startTime = System.currentTimeMillis();
		if(logInfoEnabled)
			log("Server now listening on port " + config.getPort());
	}
	
	public final void stop(){
		throw new IllegalStateException("Not implement");
	}

/**
 * Closes all managed sessions and unbinds the acceptor
 */
	public final void clear(){
		// If start has not run, or the acceptor no longer manages the address, this only logs.
		// Otherwise each session is closed before unbindAll releases the listener.
		if( localAddress != null && acceptor.isManaged(localAddress)){
			for(ISession s : acceptor.getManagedSessions(localAddress)){
				s.close();
			}
			acceptor.unbindAll();			
		}else{
			CommLogger.getLogger().traceInfo("TCPSer", "Server is not running");
		}
	}
	
/**
 * building server snapshot and return
 */
	public ServerSnapshot getSnapshot() {		
		// The array is sized from the session set read at this moment and filled with a clone of
		// each session's TcpPeerInfo, in iteration order. Uptime is the milliseconds since start.
		Set<ISession> sessions = acceptor.getManagedSessions(localAddress);
		PeerInfo[] peers = new TcpPeerInfo[sessions.size()];
		int i = 0;
		for(ISession s : sessions){
			TcpPeerInfo peer = (TcpPeerInfo)s.getAttribute(TcpServer.peerInfoAttrKey);
			peers[i++] = peer.clone();	
		}
		return new TcpServerSnapshot(peers, System.currentTimeMillis() - startTime);
	}

/**
 * Send close signal to server sessions separated by UIDs
 * @param uids: specific ids in the server sessions
 */	
	public void setTimeouts(long[] uids){
		// Each managed session is compared with each id, and a session whose peer uid matches any
		// entry is closed. An empty array closes nothing.
		for(ISession s : acceptor.getManagedSessions(localAddress)){
			TcpPeerInfo info = (TcpPeerInfo)s.getAttribute(TcpServer.peerInfoAttrKey);
			for(int i = 0; i < uids.length; ++i){
				if(uids[i] == info.getUid())
					s.close();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onPeerEvent(PeerInfo peer, Object message) {
		ISession sess = null;
		if(localAddress != null && acceptor.isManaged(localAddress)){			
			
			Set<ISession> sessions = acceptor.getManagedSessions(localAddress);
			for(ISession s : sessions){
				TcpPeerInfo tmpPeer = (TcpPeerInfo)s.getAttribute(TcpServer.peerInfoAttrKey); 
				if(tmpPeer != null && tmpPeer.equals(peer)){
					sess = s;
					break;
				}
			}
			if(sess != null){
				sess.write(message);
			}
		}
	}
	
	public void addTrustedHost(String host) throws UnknownHostException {
		// Each address the host name resolves to is removed from the black-list filter.
		// UnknownHostException propagates when resolution fails.
		InetAddress[] addrs = InetAddress.getAllByName(host);
		for(int i = 0; i < addrs.length; ++ i){
			blackListFilter.removeAddress(addrs[i]);
		}
	}
	public void addLocalAddress(InetAddress addr) {
		blackListFilter.addAddress(addr);
	}
	public void removeLocalAddress(InetAddress addr) {
		blackListFilter.removeAddress(addr);
	}
	
	public void addRemoteHost(String host) throws UnknownHostException{
		InetAddress[] addrs = InetAddress.getAllByName(host);
		for(int i = 0; i < addrs.length; ++ i){
			blackListFilter.removeAddress(addrs[i]);
		}
	}
	
/**
 * @return the current sessions managed by Server
 */
	public Set<ISession> getSessions(){
		// Returns null, not an empty set, when the server is not bound.
		Set<ISession> sessions = null;
		if(localAddress != null && acceptor.isManaged(localAddress)){
			sessions = acceptor.getManagedSessions(localAddress);
		}

		return sessions;
	}

	public FilterChain getConfig() {
		return configAcceptor.getFilterChain();
	}
	
	private void log(String txt){
		CommLogger.getLogger().traceInfo("TCPSer", txt);
	}

	private void installSslFilter(FilterChain fChain, SSLContext sslCtx){
		SslFilter sslFilter = new SslFilter(sslCtx);
		// Server mode makes the filter play the TLS server side of each handshake.
		sslFilter.setClientMode(false);
		fChain.addFilter("sslFilterServerSide", sslFilter);
		if(logInfoEnabled)
			log("SSL ON");
	}

	/**
	 * Each callback sets the session's peer state before delegating, so the user handler already
	 * sees the new state. The record updated is the one attached in sessionCreated.
	 */
	private final class SessionHandler implements IHandler{

		public void sessionCreated(ISession session) throws Exception {
			InetSocketAddress addr = (InetSocketAddress)session.getRemoteAddress();
			// getHostName may do a reverse lookup of the remote address. The record starts
			// HALF_OPEN and is attached before the user handler runs, so later events and lookups
			// by peerInfoAttrKey find it.
			TcpPeerInfo peer = new TcpPeerInfo(addr.getHostName(), addr.getPort());
			peer.setState(PeerInfo.PeerState.HALF_OPEN);
			session.setAttribute(peerInfoAttrKey, peer);		
			userHandler.sessionCreated(session);

		}

		public void sessionOpened(ISession session) throws Exception {
			((TcpPeerInfo)session.getAttribute(peerInfoAttrKey)).setState(PeerInfo.PeerState.CONNECTED);
			userHandler.sessionOpened(session);

		}

		public void sessionClosed(ISession session) throws Exception {
			((TcpPeerInfo)session.getAttribute(peerInfoAttrKey)).setState(PeerInfo.PeerState.DISCONNECTED);
			userHandler.sessionClosed(session);

		}

		public void sessionIdle(ISession session, IdleStatus status)
				throws Exception {
			((TcpPeerInfo)session.getAttribute(peerInfoAttrKey)).setState(PeerInfo.PeerState.IDLLE);
			userHandler.sessionIdle(session, status);
		}

		public void exceptionCaught(ISession session, Throwable cause) throws Exception {
			((TcpPeerInfo)session.getAttribute(peerInfoAttrKey)).setState(PeerInfo.PeerState.EXCEPTION);
			userHandler.exceptionCaught(session, cause);
			
		}

		public void messageReceived(ISession session, Object message) throws Exception {
			((TcpPeerInfo)session.getAttribute(peerInfoAttrKey)).setState(PeerInfo.PeerState.MESSAGE_RECEIVED);
			userHandler.messageReceived(session, message);
		}

		public void messageSent(ISession session, Object message) throws Exception {
			((TcpPeerInfo)session.getAttribute(peerInfoAttrKey)).setState(PeerInfo.PeerState.MESSAGE_SEND);
			userHandler.messageSent(session, message);
		}	
	}
}
