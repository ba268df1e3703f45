package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * Told of the authorization messages of the server-stored list (ICQ): a buddy asks us for
 * authorization, answers our request, grants it in advance, or added us to his list.
 */
public interface AuthorizationListener {
    void requestReceived(ScreenName buddy, String reason);

    void accepted(ScreenName buddy, String reason);

    void denied(ScreenName buddy, String reason);

    void futureAuthorizationGranted(ScreenName buddy, String reason);

    void youWereAdded(ScreenName buddy);
}
