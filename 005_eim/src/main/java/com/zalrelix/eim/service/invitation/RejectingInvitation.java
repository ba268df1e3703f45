package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.messenger.protocol.MsnSession;

/**
 * Invitation for an application that is not supported. It is rejected as soon
 * as it is received.
 * 
 */
final class RejectingInvitation extends Invitation {

	/**
	 * Registers this invitation and queues a REJECT cancellation back to the
	 * sender.
	 * 
	 * @param session the session where this request was received
	 * @param invitee the user that sent this invitation
	 * @see com.zalrelix.eim.service.invitation.Invitation#handleRequest(com.zalrelix.eim.service.messenger.protocol.MsnSession,
	 *      com.zalrelix.eim.model.UidUser)
	 */
	@Override
	protected void handleRequest(MsnSession session, UidUser invitee) {
		// Registering first keeps the cookie findable, so a later ACCEPT or CANCEL for it is still
		// matched by InvitationFactory.
		super.handleRequest(session, invitee);

		// The reply is built from this invitation, so it refers back to the request being
		// rejected.
		InvitationReply response = new InvitationReply(this);
		response.setCancelCode("REJECT");
		session.getQueue().add(response);
	}
}
