package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.util.text.Headers;

/**
 * Factory that parses and constructs an invitation message when this payload
 * represents one of the known types. This factory needs to be updated every
 * time a new invitation type is added.
 * 
 * 
 */
public class InvitationFactory {

	/**
	 * Parses an MSN invite message that contains an Invitation-Command field
	 * 
	 * @param body the unparsed notification
	 * @return the invitation instance matching the payload, or <code>null</code>
	 *         if no implementation was found supporting this content
	 */
	public static InvitationMessage parse(String body) {
		Headers headers = new Headers();
		headers.parse(body);
		String command = headers.getHeader("Invitation-Command");
		if (command == null) {
			return null;
		}
		// Commands are matched ignoring case. Anything other than INVITE, ACCEPT or CANCEL yields
		// null.
		if (command.equalsIgnoreCase("INVITE")) {
			// the offer as the other side made it: its cookie, file name and size
			Invitation invite = createInvite(headers);
			invite.read(body);
			return invite;
		}
		if (command.equalsIgnoreCase("ACCEPT")) {
			// and the answer what the other side says with it, e.g. where to fetch a file
			InvitationResponse accept = createAccept(headers);
			if (accept != null) {
				accept.read(body);
			}
			return accept;
		}
		if (command.equalsIgnoreCase("CANCEL")) {
			// with its reason, e.g. Cancel-Code REJECT
			InvitationReply cancel = createCancel(headers);
			if (cancel != null) {
				cancel.read(body);
			}
			return cancel;
		}
		return null;
	}

	/**
	 * Creates an invitation matching the invited application
	 * 
	 * @param headers the headers parsed from the notification
	 * @return a valid invitation matching this application
	 */
	private static Invitation createInvite(Headers headers) {
		// An unrecognized GUID still produces an invitation, one that rejects itself when handled.
		String applicationGuid = headers.getHeader("Application-GUID");
		// This GUID is compared ignoring case, while the next one is compared exactly.
		if (applicationGuid.equalsIgnoreCase("{5D3E02AB-6190-11D3-BBBB-00C04F795683}")) {
			return new FileTransferInvitation();
		}
		if (applicationGuid.equals("{02D3C01F-BF30-4825-A83A-DE7AF41648AA}")) {
			return new PlainInvitation();
		}
		return new RejectingInvitation();
	}

	/**
	 * Creates a response to a previously recognized invitation
	 * 
	 * @param headers the headers parsed from the notification
	 * @return the response matching the current invitation, or
	 *         <code>null</code> if the invitation is not registered
	 */
	private static InvitationResponse createAccept(Headers headers) {
		int cookie = headers.getIntHeader("Invitation-Cookie");
		// Cookies of 0 or below are never looked up and yield null.
		if (cookie > 0) {
			// an answer with an address is the one to the user's acceptance of a received offer
			Invitation invitation = InvitationRegistry.find(cookie, null != headers.getHeader("IP-Address"));
			if (invitation != null) {
				// The response type follows the registered invitation's GUID. The casts assume an
				// invitation carrying that GUID was created as the matching class.
				if (invitation.getApplicationGuid().equalsIgnoreCase("{5D3E02AB-6190-11D3-BBBB-00C04F795683}"))
					return new FileTransferResponse((FileTransferInvitation) invitation);
				if (invitation.getApplicationGuid().equals("{02D3C01F-BF30-4825-A83A-DE7AF41648AA}"))
					return new PlainInvitationResponse((PlainInvitation) invitation);
				// Any other registered invitation gets DefaultInvitationResponse, which rejects it
				// when handled.
				return new DefaultInvitationResponse(invitation);
			}
		}
		return null;
	}

	/**
	 * Creates a cancellation for a previously recognized invitation
	 * 
	 * @param headers the headers parsed from the notification
	 * @return the cancellation matching the current invitation, or
	 *         <code>null</code> if the invitation is not registered
	 */
	private static InvitationReply createCancel(Headers headers) {
		int cookie = headers.getIntHeader("Invitation-Cookie");
		if (cookie > 0) {
			Invitation invitation = InvitationRegistry.find(cookie);
			if (invitation != null) {
				// The cancellation is built around the registered invitation; parse adds the
				// incoming headers.
				return new InvitationReply(invitation);
			}
		}
		return null;
	}
}
