package com.zalrelix.comm.common;

import java.net.SocketAddress;
import java.util.Set;

/**
 * Base of Acceptor and Connector: it holds listeners, managed addresses and sessions, the default
 * configuration and the filter chain.
 */
public interface IService  {

	    /**
	     * Register a listener on this service.
	     * @param listener to notify
	     */
	    void addListener(ServiceListener listener);
	    /**
	     * Unregister a listener previously added.
	     * @param listener to unregister
	     */
	    void removeListener(ServiceListener listener);
	    /**
	     * @return the addresses managed by this {@link IService}
	     */
	    Set<SocketAddress> getManagedServiceAddresses();
	    
	    boolean isManaged(SocketAddress localAddress);
	    
	    /**
	     * Sessions managed under the given local address.
	     */
	    Set<ISession> getManagedSessions(SocketAddress localAddress);

	    /**
	     * @return default configuration
	     */
	    IConfigService getDefaultConfig();
	    
	    /**
	     * The builder is separate from the FilterChain returned by getFilterChain.
	     */
	    FilterChainBuilder getFilterChainBuilder();
	    
	    void setFilterChainBuilder(FilterChainBuilder filterChainBuilder);
	    
	    FilterChain getFilterChain();

}
