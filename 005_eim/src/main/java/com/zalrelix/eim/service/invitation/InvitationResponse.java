package com.zalrelix.eim.service.invitation;

/**
 * Each invitation response is a notification sent as a reply to a previous
 * invitation. Invitation responses are based on the invitation instances.
 * 
 * 
 */
public abstract class InvitationResponse extends InvitationMessage {

	/**
	 * Keeps the answered invitation so subclasses can build replies against it.
	 */
	private final Invitation invitation;

	/**
	 * Builds a new reply for the specified invitation in order to accept it,
	 * therefore each notification is built with an ACCEPT command and reuses
	 * the same cookie value. Additionally, each response exposes an
	 * application launch mode, and is initially set to <code>false</code>.
	 * 
	 * @param invitation the invitation to which we are responding to
	 */
	public InvitationResponse(Invitation invitation) {
		this.invitation = invitation;
		setCommand("ACCEPT");
		// Reusing the cookie ties the response to its invitation. A null invitation throws
		// NullPointerException here.
		setCookie(invitation.getCookie());
		setLaunchApplication(false);
	}

	/**
	 * Verifies if the application attached to this processing message should
	 * be started automatically
	 * 
	 * @return <code>true</code> if the new application should bootstrap
	 *         itself
	 */
	public final boolean isLaunchApplication() {
		// The comparison ignores case, so "TRUE" and "true" both read as true. A missing header
		// reads as false.
		return Boolean.TRUE.toString().equalsIgnoreCase(this.headers.getHeader("Launch-Application"));
	}

	/**
	 * Changes the Launch-Application header.
	 * 
	 * @param value <code>true</code> if the new application should launch
	 *           automatically
	 */
	public final void setLaunchApplication(boolean value) {
		// Written in upper case, e.g. "FALSE" by the constructor.
		this.headers.setHeader("Launch-Application",
				(value ? Boolean.TRUE.toString().toUpperCase() : Boolean.FALSE.toString().toUpperCase()));
	}

	/**
	 * Retrieves the original invitation being handled
	 * 
	 * @return the invitation that this response is associated with
	 */
	public Invitation getInvitation() {
		return this.invitation;
	}
}
