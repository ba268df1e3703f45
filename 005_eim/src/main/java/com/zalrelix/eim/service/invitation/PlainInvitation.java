package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.messenger.protocol.MsnSession;

/**
 * Invitation for the application with GUID
 * {02D3C01F-BF30-4825-A83A-DE7AF41648AA}; it is not rejected.
 * 
 * 
 */
public class PlainInvitation extends Invitation {

	/**
	 * Let the plain invitations pass through
	 * 
	 * @see com.zalrelix.eim.service.invitation.Invitation#handleRequest(com.zalrelix.eim.service.messenger.protocol.MsnSession,
	 *      com.zalrelix.eim.model.UidUser)
	 */
	@Override
	protected void handleRequest(MsnSession session, UidUser invitee) {
		// Only registers. Nothing is queued, so the invitation stays open until an ACCEPT or
		// CANCEL arrives for its cookie.
		super.handleRequest(session, invitee);
	}
}
