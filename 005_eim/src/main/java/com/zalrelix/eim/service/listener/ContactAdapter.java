/*
 * Every ContactListener callback gets an empty body here, so a subclass overrides only the events
 * it handles and the rest have no effect. The fifteen methods here mirror the interface one for
 * one. Adding a method to ContactListener leaves this class failing to compile until it gets a
 * matching empty method too.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.service.msn.ServiceListener;

/**
 * Adapter used to match method names with interface methods, in case we want
 * only to override a few methods in the client application.
 * 
 */

public class ContactAdapter implements ContactListener {
    /**
     * The methods are declared in a different order from ContactListener's, which does not matter
     * because the interface is matched by signature, not by position.
     */
    public void onToggled(ServiceListener rh, boolean close) {
    }

    public void onClosed(ServiceListener rh) {
    }

    public void onRecordUpdated(ServiceListener rh, AddressBookModel addressBookModel) {
    }

    public void onStateChanged(ServiceListener rh, UidUser uidUser, EIMState state, String message) {
    }

    public void onDetailsReceived(ServiceListener rh, UidUser uidUser, EIMDetailsUser userDetails) {
    }

    public void onStateUpdated(ServiceListener rh, EIMState state) {
    }

    public void onMessageReceived(ServiceListener rh, String arg) {
    }

    public void onReady(ServiceListener rn) {
    }

    public void onTextReceived(ServiceListener rn, UidUser uidUser, String arg) {
    }

    public void onContactAdded(ServiceListener rh, UidUser uidUser) {
    }

    /**
     * onUserJoined takes an EIMUser while onMemberJoined takes a UidUser. An override must keep
     * these exact parameter types, or it becomes an overload that callers of the interface never
     * reach.
     */
    public void onUserJoined(ServiceListener rh, EIMUser user, UidGroup userGroup, ContactListType contactListType) {
    }

    public void onMemberJoined(ServiceListener rn, UidUser uidUser, UidGroup userGroup, ContactListType contactListType) {
    }

    public void onRemoved(ServiceListener rh, UidGroup uidUserGroup) {
    }

    public void onAdded(ServiceListener rh, UidGroup uidUserGroup) {
    }

    public void onMoved(ServiceListener rh, UidGroup uidUserGroupOldFrom, UidGroup uidUserGroupNewTo) {
    }
}
