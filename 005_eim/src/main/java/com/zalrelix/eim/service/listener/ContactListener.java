/*
 * Declares fifteen contact-list callbacks, each taking the ServiceListener as its first argument
 * plus whatever values the event carries, from a single boolean or string up to a user, group and
 * ContactListType. Implementations must supply all of them, and ContactAdapter and ListenerAdapter
 * do so with empty bodies.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ServiceListener;

public interface ContactListener {
    void onToggled(ServiceListener rh, boolean close);

    void onRecordUpdated(ServiceListener rh, AddressBookModel addressBookModel);

    void onClosed(ServiceListener rh);

    void onStateChanged(ServiceListener rh, UidUser uidUser, EIMState state, String message);

    void onDetailsReceived(ServiceListener rh, UidUser uidUser, EIMDetailsUser userDetails);

    void onStateUpdated(ServiceListener rh, EIMState state);

    void onMessageReceived(ServiceListener rh, String arg);

    void onReady(ServiceListener rn);

    void onTextReceived(ServiceListener rn, UidUser uidUser, String arg);

    void onContactAdded(ServiceListener rh, UidUser uidUser);

    /**
     * The two join callbacks differ in the user type, EIMUser versus UidUser, but both also take
     * the group and the ContactListType.
     */
    void onUserJoined(ServiceListener rh, EIMUser user, UidGroup userGroup, ContactListType contactListType);

    void onMemberJoined(ServiceListener rn, UidUser uidUser, UidGroup userGroup, ContactListType contactListType);

    void onRemoved(ServiceListener rh, UidGroup uidUserGroup);

    void onAdded(ServiceListener rh, UidGroup uidUserGroup);

    /**
     * onMoved receives two UidGroup values and no user.
     */
    void onMoved(ServiceListener rh, UidGroup uidUserGroupOldFrom, UidGroup uidUserGroupNewTo);
}
