package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.messenger.protocol.MsnSession;

/**
 * Acceptance of a file offer. Files are not sent over this invitation exchange, as received file
 * invitations are rejected too, so the accepted offer is cancelled with FAIL and ends.
 */
final class FileTransferResponse extends InvitationResponse {

	FileTransferResponse(FileTransferInvitation invitation) {
		super(invitation);
	}

	@Override
	protected void handleRequest(MsnSession session, UidUser invitee) {
		super.handleRequest(session, invitee);
		InvitationReply reply = new InvitationReply(getInvitation());
		reply.setCancelCode("FAIL");
		session.getQueue().add(reply);
		InvitationRegistry.unregister(getInvitation());
	}
}
