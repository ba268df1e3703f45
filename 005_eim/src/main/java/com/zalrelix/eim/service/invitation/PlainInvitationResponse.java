package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.messenger.protocol.MsnSession;

/**
 * Acceptance of a plain invitation. Nothing more is exchanged for it, so the invitation is done.
 */
final class PlainInvitationResponse extends InvitationResponse {

	PlainInvitationResponse(PlainInvitation invitation) {
		super(invitation);
	}

	@Override
	protected void handleRequest(MsnSession session, UidUser invitee) {
		super.handleRequest(session, invitee);
		InvitationRegistry.unregister(getInvitation());
	}
}
