package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.messenger.protocol.MsnSession;

import java.util.Random;

/**
 * This abstract invitation message encapsulates common fields that all
 * invitations must have. Each instance is immediately identified with a cookie
 * and command field.
 * 
 */
public abstract class Invitation extends InvitationMessage {

	/**
	 * One generator shared by all invitations, used only to draw cookies in the constructor.
	 */
	private static final Random random = new Random();

	/**
	 * Creates a new invitation marked automatically with the INVITE command.
	 * Each invitation is constructed with a random cookie; when an invitation
	 * with the same cookie is already registered, another value is drawn.
	 */
	public Invitation() {
		setCommand("INVITE");
		int cookie;
		while (true) {
			// nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, so the cookie is never negative.
			cookie = random.nextInt(Integer.MAX_VALUE);
			// Redraws while the value is already registered, so a new cookie differs from every
			// cookie registered at the time of the check.
			if (InvitationRegistry.find(cookie) == null) {
				break;
			}
		}
		setCookie(cookie);
	}

	/**
	 * Returns the unique GUID that identifies the invited application
	 * 
	 * @return the application GUID associated with this invitation
	 */
	public final String getApplicationGuid() {
		return this.headers.getHeader("Application-GUID");
	}

	/**
	 * Returns the application name
	 * 
	 * @return the unique identifier name for this application
	 */
	public final String getApplicationName() {
		return this.headers.getHeader("Application-Name");
	}

	/**
	 * Changes the application guid header
	 * 
	 * @param value new GUID of the invited application
	 */
	protected final void setApplicationGuid(String value) {
		this.headers.setHeader("Application-GUID", value);
	}

	/**
	 * Changes the name of the invited application
	 * 
	 * @param value the identifier name of this application
	 */
	protected final void setApplicationName(String value) {
		this.headers.setHeader("Application-Name", value);
	}

	/**
	 * Registers this invitation with the registry.
	 * 
	 * @param session the session where this request was received
	 * @param invitee the user that intends to invite you
	 */
	@Override
	protected void handleRequest(MsnSession session, UidUser invitee) {
		super.handleRequest(session, invitee);
		// Incoming invitations are registered as soon as they are handled, so later ACCEPT or
		// CANCEL messages can find them by cookie.
		InvitationRegistry.register(this);
	}

	/**
	 * Registers this invitation with the registry
	 * 
	 * @param session the session where this notification was sent
	 * @see com.zalrelix.eim.service.invitation.InvitationMessage#onSent(com.zalrelix.eim.service.messenger.protocol.MsnSession)
	 */
	@Override
	protected void onSent(MsnSession session) {
		super.onSent(session);
		// Outgoing invitations are registered only after the send command closes. A reply that
		// arrives before that finds no match and the factory yields null.
		InvitationRegistry.register(this);
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 * 
	 * @param session the current session related to this instance
	 */
	protected void onPrepare(MsnSession session) {
	}
}
