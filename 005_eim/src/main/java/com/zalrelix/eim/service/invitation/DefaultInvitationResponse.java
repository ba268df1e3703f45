package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.messenger.protocol.MsnSession;

/**
 * Response to an invitation of an application without a dedicated response
 * type. Handling it rejects the invitation.
 * 
 * 
 */
final class DefaultInvitationResponse extends InvitationResponse {

	public DefaultInvitationResponse(Invitation originalInvitation) {
		super(originalInvitation);
	}

	/**
	 * Queues a REJECT cancellation for the original invitation.
	 * 
	 * @see com.zalrelix.eim.service.invitation.InvitationResponse#handleRequest(com.zalrelix.eim.service.messenger.protocol.MsnSession,
	 *      com.zalrelix.eim.model.UidUser)
	 */
	@Override
	protected void handleRequest(MsnSession session, UidUser invitee) {
		super.handleRequest(session, invitee);

		// The cancellation is built from the original invitation instead of this response, so it
		// refers to the invitation itself.
		InvitationReply reply = new InvitationReply(getInvitation());
		reply.setCancelCode("REJECT");
		session.getQueue().add(reply);
	}
}
