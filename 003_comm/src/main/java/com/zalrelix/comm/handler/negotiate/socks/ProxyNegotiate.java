package com.zalrelix.comm.handler.negotiate.socks;

import com.zalrelix.comm.common.ISession;

import java.io.IOException;

/**
 * Base interface for negotiating different types of proxies
 */
public interface ProxyNegotiate {
	
	public enum State{
		eUnknown,			
		eStillNegotiate,
		/**
		 * Set when authentication cannot continue on the current session.
		 */
		eNeedReconnect,
		eNegotiateFinish,
		eNegotiateLataer,
		eDone;
	}
	
	Object start(ISession session) throws IOException ; 

	/**
	 * May write replies itself. Returns the reply or null.
	 */
	Object handle(ISession session, Object packet) throws Exception;
	
	/**
	 * @return state in the negotiation
	 */
	State getState() ;

}
