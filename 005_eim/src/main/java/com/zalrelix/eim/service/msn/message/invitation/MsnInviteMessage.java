package com.zalrelix.eim.service.msn.message.invitation;

/**
 * A message of the MSN invitation exchange (text/x-msmsgsinvite): an invitation, its acceptance
 * or its cancellation.
 */
public interface MsnInviteMessage {
    /**
     * The cookie that ties the messages of one invitation together.
     */
    int getCookie();
}
