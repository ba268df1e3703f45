package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.service.invitation.Invitation;
import com.zalrelix.eim.service.msn.notification.IncomingPacket;

/**
 * Adds what the signed-in local user controls: status, idle state, password, remember-me and
 * pending invitations.
 */
public interface ClientSession extends MsnSession {
    void handleRawInvitation(String inviteUser, String type, String toAddress, IncomingPacket packet);

    void setIdle(boolean idle);

    void setAccountName(String accountName);

    void setStatusText(String message);

    Invitation getInvitation();

    ServiceListener getResponseHandler();

    void addInvitation(Invitation inv);

    boolean isSignedIn();

    void setPassword(String password);

    /** Change local status to requested state */
    void setStatus(UserStatus status);

    void setProperty(AliasKey property, String value);

    boolean isIdle();

    boolean isRememberMe();

    void setRememberMe(boolean rememberMe);

    boolean hasInvitation(Invitation worker);

    String getLoginName();

    /**
     * Sets the user's display picture, or clears it with null.
     *
     * @return whether the picture changed
     */
    boolean setDisplayPicture(DisplayPicture picture);

    /** The user's display picture, or null */
    DisplayPicture getDisplayPicture();

    /** Sets the user's own friendly name */
    void setNickName(String nickName);

    /** Whether contacts not on the allow list are blocked */
    void setDenyList(boolean denyList);

    /** Whether the user is asked before a contact may add him */
    void setPermitList(boolean permitList);
}
