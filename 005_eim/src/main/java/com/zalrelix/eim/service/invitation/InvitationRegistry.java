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

	/**
	 * The invitations received, apart from the user's own: both ends of one invitation share its
	 * cookie, and may run in one program.
	 */
	private static Map<Integer, Invitation> received = Collections.synchronizedMap(new HashMap<Integer, Invitation>());

	private InvitationRegistry() {
	}

	public static void register(Invitation invitation) {
		((Map) (invitation.getSender() == null ? invitations : received)).put(invitation.getCookie(), invitation);
	}

	public static Invitation find(int cookie) {
		Invitation own = (Invitation) invitations.get(cookie);
		return own != null ? own : received.get(cookie);
	}

	/**
	 * @param received true for an invitation the user received, false for one of its own
	 */
	public static Invitation find(int cookie, boolean received) {
		return received ? InvitationRegistry.received.get(cookie) : (Invitation) invitations.get(cookie);
	}

	/**
	 * Removes by the current cookie, so the cookie must not change between register and
	 * unregister.
	 */
	public static void unregister(Invitation invitation) {
		invitations.remove(invitation.getCookie(), invitation);
		received.remove(invitation.getCookie(), invitation);
	}
}
