package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.model.transfer.TransferStatusEvent;
import com.zalrelix.eim.service.messenger.protocol.MsnSession;

/**
 * Cancellation of an invitation: the CANCEL command with the cookie of the invitation and the
 * reason in the Cancel-Code header, e.g. REJECT.
 */
public class InvitationReply extends InvitationMessage {

	private final Invitation invitation;

	public InvitationReply(Invitation invitation) {
		this.invitation = invitation;
		setCommand("CANCEL");
		setCookie(invitation.getCookie());
	}

	public final void setCancelCode(String code) {
		this.headers.setHeader("Cancel-Code", code);
	}

	/**
	 * A received cancellation ends the invitation, so its cookie is no longer matched; a file
	 * transfer hears that it was rejected or cancelled.
	 */
	@Override
	protected void handleRequest(MsnSession session, UidUser invitee) {
		super.handleRequest(session, invitee);
		InvitationRegistry.unregister(this.invitation);
		if (this.invitation instanceof FileTransferInvitation) {
			((FileTransferInvitation) this.invitation).fireEvent(new TransferStatusEvent(
					"REJECT".equals(this.headers.getHeader("Cancel-Code")) ? TransferStatus.Rejected : TransferStatus.Cancelled));
		}
	}
}
