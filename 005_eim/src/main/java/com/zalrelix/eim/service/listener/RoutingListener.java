/*
 * Four invitation-routing callbacks, each passed the ServiceListener, a notification object and a
 * UidUser named lastUser. The routed and declined events carry InitialEmailNotification and
 * ActiveMailNotification, while accepted and cancelled carry their own invite notification types.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.notification.ActiveMailNotification;
import com.zalrelix.eim.service.msn.notification.InitialEmailNotification;
import com.zalrelix.eim.service.messenger.notification.InviteAcceptedNotification;
import com.zalrelix.eim.service.messenger.notification.InviteCancelledNotification;

public interface RoutingListener {

    void onInviteRouted(ServiceListener rh, InitialEmailNotification n, UidUser lastUser);

    void onInviteAccepted(ServiceListener rh, InviteAcceptedNotification n, UidUser lastUser);

    void onInviteDeclined(ServiceListener rh, ActiveMailNotification n, UidUser lastUser);

    void onInviteCancelled(ServiceListener rh, InviteCancelledNotification n, UidUser lastUser);
}
