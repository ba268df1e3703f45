/*
 * Represents one buddy of the server-stored list as an SsiItem in a group, reading its details
 * from the item's TLVs. Changes go out through the SsiService of the group's buddy list and leave
 * the held item as it is. Only update, called with the item the server now holds, replaces the
 * item and tells listeners of each detail that differs. A refused change is reported through the
 * buddy list with the server's code.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.ssi;

import com.zalrelix.eim.service.messaging.routing.Message;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.BuddyListener;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.ContactListUpdate;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiCommand;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiGroup;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiItem;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiService;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A buddy of the server-stored list. Its details are TLVs of its item; changing them sends the
 * changed item, and the listeners hear of each detail that changed once the server made it.
 */
public final class MutableBuddy implements ContactListUpdate {
    private final SsiGroup group;
    private final CopyOnWriteArrayList<BuddyListener> listeners = new CopyOnWriteArrayList<BuddyListener>();
    /**
     * The item as last taken by update; it is read and replaced only under this object's lock.
     */
    private SsiItem item;

    public MutableBuddy(final SsiGroup group, final SsiItem item) {
        this.group = group;
        this.item = item;
    }

    public synchronized SsiItem getItem() {
        return item;
    }

    public SsiGroup getGroup() {
        return group;
    }

    public ScreenName getScreenName() {
        // Built anew from the item name on every call.
        return new ScreenName(getItem().getName());
    }

    public String getAlias() {
        return getItem().getString(SsiItem.TLV_ALIAS);
    }

    public String getComment() {
        return getItem().getString(SsiItem.TLV_COMMENT);
    }

    public String getEmail() {
        return getItem().getString(SsiItem.TLV_EMAIL);
    }

    public String getPhoneMobile() {
        return getItem().getString(SsiItem.TLV_PHONE_MOBILE);
    }

    public void addListener(final BuddyListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final BuddyListener listener) {
        listeners.remove(listener);
    }

    public void updateDetails(final String alias, final String comment, final String email, final String phoneMobile) {
        // All four details are written at once, so a caller changing one passes the current values
        // of the others, as setNickname does.
        final SsiItem changed = getItem().withString(SsiItem.TLV_ALIAS, alias).withString(SsiItem.TLV_COMMENT, comment)
                .withString(SsiItem.TLV_EMAIL, email).withString(SsiItem.TLV_PHONE_MOBILE, phoneMobile);
        final SsiService service = group.getBuddyList().getService();
        // The changed item is only sent; getItem keeps returning the old item until update brings
        // the server's one.
        service.change(SsiCommand.MODIFY, Collections.singletonList(changed), new SsiService.ChangeCallback() {
            public void onResult(final SsiItem done, final int code) {
                // Only a failure is reported here; a success reaches listeners through update.
                if (SsiService.CODE_OK != code) {
                    group.getBuddyList().fireBuddyModifyFailed(MutableBuddy.this, code);
                }
            }
        });
    }

    public void setNickname(final String nickname) {
        // The nickname is the alias TLV.
        updateDetails(nickname, getComment(), getEmail(), getPhoneMobile());
    }

    /**
     * Takes the item the server holds now and tells the listeners of each detail that changed.
     */
    public void update(final SsiItem newItem) {
        final SsiItem old;
        // The swap happens under the lock, and listeners are told after it, from the old and new
        // items captured here.
        synchronized (this) {
            old = item;
            item = newItem;
        }
        final Message self = this;
        // Every listener hears the changes in the same order: screen name, alias, comment, email,
        // phone, then awaiting authorization. Each detail call passes the new value first, then
        // the old one.
        for (final BuddyListener listener : listeners) {
            if (!old.getName().equals(newItem.getName())) {
                listener.onBuddyScreenNameChanged(self, new ScreenName(old.getName()), new ScreenName(newItem.getName()));
            }
            if (changed(old, newItem, SsiItem.TLV_ALIAS)) {
                listener.onAliasChanged(self, newItem.getString(SsiItem.TLV_ALIAS), old.getString(SsiItem.TLV_ALIAS));
            }
            if (changed(old, newItem, SsiItem.TLV_COMMENT)) {
                listener.onCommentChanged(self, newItem.getString(SsiItem.TLV_COMMENT), old.getString(SsiItem.TLV_COMMENT));
            }
            if (changed(old, newItem, SsiItem.TLV_EMAIL)) {
                listener.onEmailChanged(self, newItem.getString(SsiItem.TLV_EMAIL), old.getString(SsiItem.TLV_EMAIL));
            }
            if (changed(old, newItem, SsiItem.TLV_PHONE_MOBILE)) {
                listener.onPhoneChanged(self, newItem.getString(SsiItem.TLV_PHONE_MOBILE), old.getString(SsiItem.TLV_PHONE_MOBILE));
            }
            if (old.hasTlv(SsiItem.TLV_AWAITING_AUTH) != newItem.hasTlv(SsiItem.TLV_AWAITING_AUTH)) {
                // Passed as 1 when the awaiting-authorization TLV is present and 0 when it is not,
                // new value first: losing the TLV gives 0, 1.
                listener.onBuddyAuthChanged(self, newItem.hasTlv(SsiItem.TLV_AWAITING_AUTH) ? 1 : 0, old.hasTlv(SsiItem.TLV_AWAITING_AUTH) ? 1 : 0);
            }
        }
    }

    private static boolean changed(final SsiItem old, final SsiItem now, final int tlvType) {
        final String a = old.getString(tlvType);
        final String b = now.getString(tlvType);
        // Null and a string differ, but two nulls do not: null to "x" is a change, null to null is
        // not.
        return (null == a) ? (null != b) : !a.equals(b);
    }

    @Override
    public String toString() {
        return "MutableBuddy{" + getItem().getName() + " in " + group.getName() + '}';
    }
}
