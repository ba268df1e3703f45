package com.zalrelix.comm.handler.negotiate.socks;

import com.zalrelix.comm.common.ISession;

/**
 * Adds a separate continuation call for each incoming packet.
 */
public interface ProxyNegotiateStep extends ProxyNegotiate {
	/**
	 * Returns the response, or null if no response is required.
	 */
	Object continueNegotiate(ISession session, Object packet) throws Exception;
}
