package com.zalrelix.eim.service.msn.notification;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.client.OfflineMessageStore;
import com.zalrelix.eim.service.msn.error.MsnException;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.command.HotmailCheckCommand;

import java.io.IOException;

/** 
 * Handles MIME messages and processes the {@link IncomingPacket} parsed from
 * their body.
 */
public class MimeMessageHandler extends HotmailCheckCommand {

	/**
	 * Logging flags.
	 */
	private static final boolean logIncoming = EIMLogger.getInstance()
			.getTagFlag("MsnLogMsgIncoming", false);
	private static final boolean logBinary = EIMLogger.getInstance()
			.getTagFlag("MsnLogMessageBinary", false);

	/**
	 * Creates a new MIME message handler.
	 */
	public MimeMessageHandler(RequestQueue requestQueue) {
		super(requestQueue);
	}

	/**
	 * Parses the message body and processes the resulting packet for the
	 * message's sender.
	 * <p>
	 * Parse errors are passed to the handler's record method.
	 */
	@Override
	protected void execute(MsnSession session) throws IOException {
		// The base handling runs before the body is read, so anything it sets up is in place when
		// the body is parsed.
		super.execute(session);
		ServiceListener handler = session.getHandler();
		IncomingPacket response = null;
		// Parse the packet.
		try {
			// A parse failure is recorded, wrapped with this message's description, and leaves
			// response null, so nothing is processed and the exception does not reach the caller.
			response = QueryParams.parse(getPayload());
		} catch (Exception e) {
			((OfflineMessageStore) handler).record(new MsnException(
					"Error parsing mime message: " + this.describe(true), e));
		}
		if (response != null) {
			// Process the packet.
			UidUser uidUser = ContactManager.getInstance().createUidUser(getKind());
			// The trace string is built only when the flag is on; logBinary only chooses how the
			// packet is formatted.
			if (logIncoming) {
				EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MSN, "{ Address: " + session.getRemoteAddress() + ":"
						+ session.getRemotePort() 
						+ " Session:"+session.hashCode() + "} " 
						+ handler.getProfile().getLoginName() + " "
						+ "SB" + " <<< " + response.format(logBinary));
			}
				// Processing runs after the trace, so the logged packet shows its state before
				// process changes anything.
				response.process(session, uidUser);
		}
	}
}
