package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.service.messenger.ResponseHandler;

/**
 * Adapter used to match method names with interface methods, in case we want
 * only to override a few methods in the client application.
 * 
 */

public class ContactAdapter implements ContactListener {
    /**
     * Every method is empty, so subclasses override only the events they use. The method set must
     * match ContactListener exactly.
     */
    public void onToggled(ResponseHandler rh, boolean close) {
    }

    public void onClosed(ResponseHandler rh) {
    }

    public void onRecordUpdated(ResponseHandler rh, AddressBookModel addressBookModel) {
    }

    public void onStateChanged(ResponseHandler rh, UidUser uidUser, EIMState state, String string) {
    }

    public void onDetailsReceived(ResponseHandler rh, UidUser uidUser, EIMDetailsUser userDetails) {
    }

    public void onStateUpdated(ResponseHandler rh, EIMState state) {
    }

    public void onMessageReceived(ResponseHandler rh, String arg) {
    }

    public void onReady(ResponseHandler rn) {
    }

    public void onTextReceived(ResponseHandler rn, UidUser uidUser, String arg) {
    }

    public void onContactAdded(ResponseHandler rh, UidUser uidUser) {
    }

    public void onUserJoined(ResponseHandler rh, EIMUser user, UidGroup userGroup, ContactListType contactListType) {
    }

    public void onMemberJoined(ResponseHandler rn, UidUser uidUser, UidGroup userGroup, ContactListType contactListType) {
    }

    public void onRemoved(ResponseHandler rh, UidGroup uidUserGroup) {
    }

    public void onAdded(ResponseHandler rh, UidGroup uidUserGroup) {
    }

    public void onMoved(ResponseHandler rh, UidGroup uidUserGroupOldFrom, UidGroup uidUserGroupNewTo) {
    }
}
