package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.messenger.protocol.MsnSession;
import com.zalrelix.eim.service.msn.command.request.MessageCommand;
import com.zalrelix.eim.util.text.MessageEncoder;

/**
 * Common handler for invitation messages.
 * 
 * 
 */
public abstract class InvitationMessage extends com.zalrelix.eim.service.messenger.notification.NotificationMessage {

	protected InvitationMessage() {
		// Every invitation, response and cancellation shares this content type. Subclasses differ
		// only in the headers they set.
		setContentType("text/x-msmsgsinvite; charset=UTF-8");
	}

	/**
	 * Retrieves the invitation command, either INVITE, ACCEPT or CANCEL
	 * 
	 * @return the command sent by the notification message
	 */
	public final String getCommand() {
		return this.headers.getHeader("Invitation-Command");
	}

	/**
	 * Retrieves the invitation cookie
	 * 
	 * @return the identifier of this invitation
	 */
	public final int getCookie() {
		return this.headers.getIntHeader("Invitation-Cookie");
	}

	/**
	 * Sets the value for the Invitation-Command header
	 * 
	 * @param value the new invitation command for this invitation.
	 */
	protected final void setCommand(String value) {
		this.headers.setHeader("Invitation-Command", value);
	}

	/**
	 * Sets the invitation cookie.
	 * 
	 * @param value the new cookie value for this invitation
	 */
	protected final void setCookie(int value) {
		this.headers.setIntHeader("Invitation-Cookie", value);
	}

	/**
	 * Requesting delivery of this invitation results in only one command to
	 * deliver this message.
	 * 
	 * @see com.zalrelix.eim.service.messenger.notification.NotificationMessage#buildRequests(com.zalrelix.eim.service.msn.RequestQueue)
	 */
	@Override
	public MessageCommand[] buildRequests(RequestQueue queue) {
		// onClosed runs super first, then onSent, so subclasses react only once the command is
		// finished. For example, Invitation registers itself at that point.
		MessageCommand request = new MessageCommand(queue) {

			@Override
			protected void onClosed(MsnSession session) {
				super.onClosed(session);
				InvitationMessage.this.onSent(session);
			}
		};
		request.setType(MessageCommand.NOTIFICATION);
		// The payload is the whole message text from toString(), so headers set after
		// buildRequests are not included in it.
		request.setPayload(MessageEncoder.encode(toString()));
		return new MessageCommand[] { request };
	}

	/**
	 * Handles this message as received from sender in the session.
	 */
	public final void received(MsnSession session, UidUser sender) {
		handleRequest(session, sender);
	}

	/**
	 * Adds the header lines of a received body to those this message set itself.
	 */
	final void read(String body) {
		this.headers.parse(body);
	}

	/**
	 * Invoked when this invitation has been sent.
	 * 
	 * @param session the session where this notification was sent
	 */
	protected void onSent(MsnSession session) {
	}
}
