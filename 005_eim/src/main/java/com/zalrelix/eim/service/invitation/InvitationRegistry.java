package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.service.msn.message.invitation.MsnInviteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static storage for active invitations, keyed by their invitation cookie, so
 * that incoming responses can be matched with the invitation they answer.
 * 
 */
final class InvitationRegistry {
/**
 * Shared by every session. synchronizedMap serializes each single put, get and remove, but a find
 * followed by a register is not one atomic step.
 */
private static Map<Integer, MsnInviteMessage> invitations = Collections
			.synchronizedMap(new HashMap<Integer, MsnInviteMessage>());

	private InvitationRegistry() {
	}

	public static void register(Invitation invitation) {
		((Map) invitations).put(invitation.getCookie(), invitation);
	}

	public static Invitation find(int cookie) {
		return (Invitation) invitations.get(cookie);
	}

	/**
	 * Removes by the current cookie, so the cookie must not change between register and
	 * unregister.
	 */
	public static void unregister(Invitation invitation) {
		invitations.remove(invitation.getCookie());
	}
}
