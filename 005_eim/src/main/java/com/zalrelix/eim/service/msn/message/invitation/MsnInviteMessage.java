package com.zalrelix.eim.service.msn.message.invitation;

/**
 * A MIME message of a switchboard session; InvitationRegistry keeps invitations under this type.
 */
public interface MsnInviteMessage {
}
