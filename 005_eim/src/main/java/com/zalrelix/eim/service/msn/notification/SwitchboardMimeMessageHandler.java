package com.zalrelix.eim.service.msn.notification;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.client.OfflineMessageStore;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.command.BinaryMessage;

import java.io.IOException;

/**
 * Handles packet messages sent over a switchboard.
 */
public class SwitchboardMimeMessageHandler extends BinaryMessage {

	/**
	 * Logging flags.
	 */
	private static final boolean logIncoming = EIMLogger.getInstance()
			.getTagFlag("MsnLogMsgIncoming", false);
	private static final boolean logBinary = EIMLogger.getInstance()
			.getTagFlag("MsnLogMessageBinary", false);

	/**
	 * Creates a new packet handler.
	 */
	public SwitchboardMimeMessageHandler(RequestQueue requestQueue) {
		super(requestQueue);
	}

	/**
	 * Parses the payload and processes the resulting packet for its sender.
	 * Parse errors are passed to the handler's record method.
	 */
	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
		ServiceListener handler = session.getHandler();
		IncomingPacket response = null;
		// Parse the message.
		try {
			// Unlike MimeMessageHandler, the parse exception is recorded as is, with no wrapping
			// message; response stays null and nothing is processed.
			response = QueryParams.parse(getPayload());
		} catch (Exception e) {
			((OfflineMessageStore) handler).record(e);
		}
		// The user here is built from getLabel() and the service mapped from getWidth(), not from
		// a sender.
		if (response != null) {
			// Process the message.
			UidUser uidUser = ContactManager.getInstance().createUidUser(getLabel(),
					ProtocolMapper.serviceFromType(getWidth()));
			// The trace is built only when the flag is on, and it is written before the packet is
			// processed.
			if (logIncoming) {
				EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MSN, "{ Address: " + session.getRemoteAddress() + ":"
						+ session.getRemotePort() 
								+ " Session:"+session.hashCode() + "} " 
						+ handler.getProfile().getLoginName() + " "
								+ "SB" + " <<< " + response.format(logBinary));
			}
				response.process(session, uidUser);
		}
	}
}
