/*
 * Holds one group item of the server-stored list and the buddies filed under it, keyed by their
 * item ids. Changes go to the server through the owning BuddyList's service. When an add or delete
 * succeeds, the group's member-id TLV is rewritten with a MODIFY. An add the server refuses for
 * authorization is retried once, marked as awaiting it. The local item and buddy map change only
 * through update, put and take, and getBuddies merges the two views.
 */
package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import com.zalrelix.eim.service.messaging.routing.Message;
import com.zalrelix.eim.service.messaging.routing.MutableGroup;
import com.zalrelix.eim.service.messaging.routing.TextSendable;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.ssi.MutableBuddy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group of the server-stored list. Buddies can be added and removed, and sendText renames it.
 */
public final class SsiGroup implements MutableGroup, RemovableGroup, TextSendable {
    private final BuddyList list;
    /**
     * Keyed by item id; put with an id already present replaces that buddy.
     */
    private final Map<Integer, MutableBuddy> buddies = new LinkedHashMap<Integer, MutableBuddy>();
    private final CopyOnWriteArrayList<GroupListener> listeners = new CopyOnWriteArrayList<GroupListener>();
    /**
     * Swapped whole by update, so reads go through getItem or hold the lock.
     */
    private SsiItem item;

    SsiGroup(final BuddyList list, final SsiItem item) {
        this.list = list;
        this.item = item;
    }

    public synchronized SsiItem getItem() {
        return item;
    }

    public int getGroupId() {
        return getItem().getGroupId();
    }

    public BuddyList getBuddyList() {
        return list;
    }

    public String getName() {
        return getItem().getName();
    }

    public String getUid() {
        return getName();
    }

    /** The root group (id 0) holds the groups and is not changed through this class. */
    public boolean isSpecial() {
        return 0 == getGroupId();
    }

    /** The buddies, in the order the group lists them. */
    public synchronized List getBuddies() {
        final List<MutableBuddy> ordered = new ArrayList<MutableBuddy>(buddies.size());
        // Ids listed in the TLV come first in that order, with ids lacking a local buddy skipped,
        // then unlisted buddies in map order; members [5, 2] with keys {2, 7, 5} give 5, 2, 7.
        for (final Integer id : item.getIds(SsiItem.TLV_MEMBERS)) {
            final MutableBuddy buddy = buddies.get(id);
            if (null != buddy) {
                ordered.add(buddy);
            }
        }
        for (final MutableBuddy buddy : buddies.values()) {
            if (!ordered.contains(buddy)) {
                ordered.add(buddy);
            }
        }
        return ordered;
    }

    public List<?> getMessages() {
        return getBuddies();
    }

    public void addListener(final GroupListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final GroupListener listener) {
        listeners.remove(listener);
    }

    synchronized void put(final MutableBuddy buddy) {
        buddies.put(buddy.getItem().getItemId(), buddy);
    }

    synchronized MutableBuddy find(final int itemId) {
        return buddies.get(itemId);
    }

    synchronized MutableBuddy take(final int itemId) {
        return buddies.remove(itemId);
    }

    void update(final SsiItem newItem) {
        final String oldName;
        synchronized (this) {
            oldName = item.getName();
            item = newItem;
        }
        // Compared outside the lock; the name cannot be null, since SsiItem rejects one, and only
        // a rename reaches the listeners.
        if (!oldName.equals(newItem.getName())) {
            for (final GroupListener listener : listeners) {
                listener.onGroupChanged(this, oldName, newItem.getName());
            }
        }
    }

    /**
     * Adds the buddy. When the buddy asks for authorization (ICQ), it is added as waiting for it
     * and the request is sent with the message as reason.
     */
    public void addBuddy(final String screenName, final String alias, final String message) {
        final SsiService service = list.getService();
        // The group id serves both as the item's group and as newId's argument; a null or empty
        // alias leaves out the alias TLV.
        final SsiItem buddy = new SsiItem(screenName, getGroupId(), service.newId(getGroupId()), SsiItem.TYPE_BUDDY)
                .withString(SsiItem.TLV_ALIAS, alias);
        addItems(Collections.singletonList(buddy), message, null);
    }

    /**
     * Adds the items; onAdded, when not null, is told each item the server has added.
     */
    void addItems(final List<SsiItem> added, final String authReason, final SsiService.ChangeCallback onAdded) {
        final SsiService service = list.getService();
        service.change(SsiCommand.ADD, added, new SsiService.ChangeCallback() {
            public void onResult(final SsiItem done, final int code) {
                if (SsiService.CODE_OK == code) {
                    // The new id joins the member list before the caller's callback runs.
                    updateMembers(done.getItemId(), true);
                    if (null != onAdded) {
                        onAdded.onResult(done, code);
                    }
                } else if (SsiService.CODE_AUTH_REQUIRED == code && !done.hasTlv(SsiItem.TLV_AWAITING_AUTH)) {
                    // The check above allows one retry: the re-added item carries the empty marker
                    // TLV, so a second auth refusal reaches the failure branch. onAdded is passed
                    // on so the caller still hears of the add.
                    addItems(Collections.singletonList(done.withTlv(SsiItem.TLV_AWAITING_AUTH, new byte[0])), authReason, onAdded);
                    service.requestAuthorization(done.getName(), authReason);
                } else {
                    // Any other code is reported with the refused item wrapped as a buddy of this
                    // group.
                    list.fireBuddyAddFailed(new MutableBuddy(SsiGroup.this, done), code);
                }
            }
        });
    }

    public void removeBuddy(final Message buddy) {
        // The buddy must be a MutableBuddy or the cast throws; the buddy map is not changed here,
        // and a failed delete does nothing.
        final SsiItem removed = ((MutableBuddy) buddy).getItem();
        list.getService().change(SsiCommand.DELETE, Collections.singletonList(removed), new SsiService.ChangeCallback() {
            public void onResult(final SsiItem done, final int code) {
                if (SsiService.CODE_OK == code) {
                    updateMembers(done.getItemId(), false);
                }
            }
        });
    }

    /** Renames the group. */
    public void sendText(final String newName) {
        // Only the renamed copy is sent; getName keeps the old name until update receives the new
        // item.
        list.getService().change(SsiCommand.MODIFY, Collections.singletonList(getItem().withName(newName)), null);
    }

    private void updateMembers(final int itemId, final boolean add) {
        final SsiItem current = getItem();
        final List<Integer> ids = new ArrayList<Integer>(current.getIds(SsiItem.TLV_MEMBERS));
        // Integer.valueOf selects remove(Object), dropping the id rather than the element at that
        // index; removing before adding keeps it listed once, so [3, 9] with 3 added becomes [9,
        // 3].
        ids.remove(Integer.valueOf(itemId));
        if (add) {
            ids.add(itemId);
        }
        // Built from the item read at the start; the local item is not changed until update.
        list.getService().change(SsiCommand.MODIFY, Collections.singletonList(current.withIds(SsiItem.TLV_MEMBERS, ids)), null);
    }

    @Override
    public String toString() {
        return "SsiGroup{" + getName() + '}';
    }
}
