/*
 * Runs a SOCKS handshake: SocksProtocolNegotiator produces and consumes the protocol bytes, and
 * this class wraps them as ByteBuffers. start takes the first request, saves the session's
 * reader-idle time and sets a negotiation idle time of the formatted connection timeout plus 10.
 * handle feeds each inbound buffer to the negotiator, writes any reply itself, and restores the
 * saved idle time once the negotiator reports eNegotiateOk. getState reports eNegotiateFinish in
 * that case and eStillNegotiate otherwise.
 */
package com.zalrelix.comm.handler.negotiate.socks;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IdleStatus;
import com.zalrelix.comm.socket.nio.TimeoutFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Implements handling of SOCKS proxy
 */
public class SocketProxyHandler  implements ProxyNegotiate {
	private final SocksProtocolNegotiator	negotiator;
	private final int 						idleTimeoutMs; 
	/**
	 * Set in start and read back in handle, so handle relies on start having run first.
	 */
	private long				previousIdleTime ;

	public SocketProxyHandler(IPropertiesConnection connection) {
		negotiator = new SocksProtocolNegotiator(connection);
		idleTimeoutMs = TimeoutFormatter.format(connection.getTimeOutMs());
	}

	public  Object start(ISession session) throws IOException { 
		ByteArrayOutputStream reqData = negotiator.startNegotiation();
		previousIdleTime = session.getIdleTimeInMillis(IdleStatus.READER_IDLE);
		session.setIdleTime(IdleStatus.READER_IDLE, idleTimeoutMs + 10);
		return toBuffer(reqData.toByteArray());
	}
 

	public  Object handle(ISession session, Object message) throws Exception {
		Object req;
		 
		ByteArrayOutputStream negotiationOut = negotiator.negotiate(   	((ByteBuffer) message).asInputStream() );

		if (negotiator.getState() == SocksProtocolNegotiator.SocksNegotiationState.eNegotiateOk) { 
			// The saved long is narrowed to int for setIdleTime.
			session.setIdleTime(IdleStatus.READER_IDLE, (int)previousIdleTime);
		}

		if (negotiationOut != null) {
			ByteBuffer response =  toBuffer(negotiationOut.toByteArray());
			req= response;
			session.write(response);
		}
		else{
			req=null;
		}
		return req;
	}

	private ByteBuffer toBuffer(byte [] data){
		// The wrapped buffer gets its own copy of the array and covers all of it.
		return ByteBuffer.wrap( data.clone(), 0, data.length);
	}
	public State getState() {
		if(negotiator.getState() == SocksProtocolNegotiator.SocksNegotiationState.eNegotiateOk){
			return State.eNegotiateFinish;
		}
		else
			return State.eStillNegotiate;
	}


}
