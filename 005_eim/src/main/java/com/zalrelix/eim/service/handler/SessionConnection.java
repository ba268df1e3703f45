/*
 * Wraps a transport for one session. Subclasses supply open, close, state check and write, while
 * connect, disconnect and send add logging, a connected check and one lock on the instance.
 * Received packets, errors and closure are handed on to the session.
 */
package com.zalrelix.eim.service.handler;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.protocol.MySpacePacket;
import com.zalrelix.eim.service.protocol.ServerResponse;

import java.io.IOException;

public abstract class SessionConnection {
	/**
	 * Read once when the class loads; connect and disconnect write trace lines only when this tag
	 * is set.
	 */
	static final boolean logEnabled = EIMLogger.getInstance().getTagFlag("MsLogConnect", false); //$NON-NLS-1$

	private MySpaceUserSession session;
	protected final IPropertiesConnection connection;

	public SessionConnection(IPropertiesConnection connection, MySpaceUserSession sessionMS) {
		this.connection = connection;
		this.session = sessionMS;
	}

	abstract void openConnection() throws EIMExceptionNet;

	abstract void closeConnection();

	abstract boolean isConnected();

	abstract void writePacket(MySpacePacket packet) throws IOException;

	final synchronized void connect() throws EIMExceptionNet {
		if(logEnabled)
			EIMLogger.getInstance().traceInfo(LogModule.MS,"+++ Request connect: " + this); //$NON-NLS-1$

		openConnection();
	}

	final synchronized void disconnect() {
		if(logEnabled)
			EIMLogger.getInstance().traceInfo(LogModule.MS,"--- Request disconnect: " + this); //$NON-NLS-1$

		closeConnection();
	}

	/**
	 * Holds the same lock as connect and disconnect, so a write cannot overlap a connection change
	 * on this instance.
	 */
	final synchronized void send(MySpacePacket packet) throws IOException {
		if(!isConnected())
			throw new IOException("Try to send packet in disconnected session: " + this); //$NON-NLS-1$

		writePacket(packet);
	}

	/**
	 * Passes a packet from the server to the session.
	 *
	 * @param packet Packet from server
	 * @throws Exception Any exception
	 */
	public void receive(ServerResponse packet) throws Exception {
		// the session is the packet receiver
		session.handlePacket(packet);
	}

	final void onError(Throwable ex) {
		session.handleError(ex);
	}

	/**
	 * Protected so subclasses can report that the transport closed; the session's handleDisconnect
	 * does the rest.
	 */
	protected void notifyClosed() {
		session.handleDisconnect();
	}
}
