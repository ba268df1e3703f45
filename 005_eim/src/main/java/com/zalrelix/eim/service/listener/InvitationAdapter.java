package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.Session;

/**
 * Adapter used to match method names with interface methods, in case we want
 * only to override a few methods in the client application.
 * 
 */

public class InvitationAdapter implements InvitationListener {

	/**
	 * Empty bodies let a subclass override only the callbacks it needs. Events it does not
	 * override are ignored.
	 */
	public void onInvitationEnded(Session session) {
	}

	public void onInvitationResponded(Session session, UidUser user) {
	}

	public void onInvitationStarted(Session session) {
	}

	public void onInvitationReceived(Session session, UidUser user) {
	}
}
