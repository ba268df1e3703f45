package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.messenger.ResponseHandler;

/**
 * ContactAdapter and ListenerAdapter both implement this interface with empty bodies. Any method
 * added here must be added to both, or they no longer compile.
 */
public interface ContactListener {
    void onToggled(ResponseHandler rh, boolean close);

    void onRecordUpdated(ResponseHandler rh, AddressBookModel addressBookModel);

    void onClosed(ResponseHandler rh);

    void onStateChanged(ResponseHandler rh, UidUser uidUser, EIMState state, String string);

    void onDetailsReceived(ResponseHandler rh, UidUser uidUser, EIMDetailsUser userDetails);

    void onStateUpdated(ResponseHandler rh, EIMState state);

    void onMessageReceived(ResponseHandler rh, String arg);

    void onReady(ResponseHandler rn);

    void onTextReceived(ResponseHandler rn, UidUser uidUser, String arg);

    void onContactAdded(ResponseHandler rh, UidUser uidUser);

    void onUserJoined(ResponseHandler rh, EIMUser user, UidGroup userGroup, ContactListType contactListType);

    void onMemberJoined(ResponseHandler rn, UidUser uidUser, UidGroup userGroup, ContactListType contactListType);

    void onRemoved(ResponseHandler rh, UidGroup uidUserGroup);

    void onAdded(ResponseHandler rh, UidGroup uidUserGroup);

    void onMoved(ResponseHandler rh, UidGroup uidUserGroupOldFrom, UidGroup uidUserGroupNewTo);
}
