/*
 * Mirrors the groups and buddies of the server-stored list and turns server item events into
 * listener calls. load builds the whole tree from a snapshot of items and fireLoaded announces it;
 * itemChanged and itemRemoved then keep the tree current. addGroup, removeGroup and
 * addBuddiesToGroup only send requests through the SsiService and keep the root group's member
 * list in step, since the groups map changes only in load, itemChanged and itemRemoved. The map is
 * guarded by this object's lock, while listeners are called outside it from a copy-on-write list.
 */
package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import com.zalrelix.eim.service.messaging.routing.Message;
import com.zalrelix.eim.service.messaging.routing.MutableGroup;
import com.zalrelix.eim.service.messaging.routing.Subscription;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.ssi.MutableBuddy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The groups and buddies of the server-stored list. Groups are in the order the root group (id 0)
 * lists them; changes asked here are told to the listeners once the server made them.
 */
public final class BuddyList {
    private final SsiService service;
    /**
     * Keyed by group id, in the order groups entered the map; getGroups reorders them by the
     * root's member list. The root, group id 0, is never stored here.
     */
    private final Map<Integer, SsiGroup> groups = new LinkedHashMap<Integer, SsiGroup>();
    private final CopyOnWriteArrayList<BuddyListListener> listeners = new CopyOnWriteArrayList<BuddyListListener>();

    BuddyList(final SsiService service) {
        this.service = service;
    }

    public void addListener(final BuddyListListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final BuddyListListener listener) {
        listeners.remove(listener);
    }

    /** The groups, in list order. */
    public synchronized List getGroups() {
        final List<SsiGroup> ordered = new ArrayList<SsiGroup>(groups.size());
        // The root group is the item with group id 0 and item id 0.
        final SsiItem root = service.getItem(0, 0);
        if (null != root) {
            for (final Integer id : root.getIds(SsiItem.TLV_MEMBERS)) {
                final SsiGroup group = groups.get(id);
                if (null != group) {
                    ordered.add(group);
                }
            }
        }
        // Groups the root lists come first, in its order, then every known group it does not list,
        // in map order: a root listing 5 and 2, with groups 2, 5 and 9 known, gives 5, 2, 9.
        // Listed ids without a known group are skipped.
        for (final SsiGroup group : groups.values()) {
            if (!ordered.contains(group)) {
                ordered.add(group);
            }
        }
        return ordered;
    }

    synchronized SsiGroup getGroup(final int groupId) {
        return groups.get(groupId);
    }

    public SsiService getService() {
        return service;
    }

    /**
     * Replaces the whole tree in two passes, groups first, so each buddy finds its group whatever
     * the order of the items; buddies of unknown groups are dropped. No listener is told here;
     * fireLoaded does that.
     */
    void load(final Collection<SsiItem> items) {
        synchronized (this) {
            groups.clear();
            for (final SsiItem item : items) {
                if (SsiItem.TYPE_GROUP == item.getType() && 0 != item.getGroupId()) {
                    groups.put(item.getGroupId(), new SsiGroup(this, item));
                }
            }
            for (final SsiItem item : items) {
                final SsiGroup group = groups.get(item.getGroupId());
                if (SsiItem.TYPE_BUDDY == item.getType() && null != group) {
                    group.put(new MutableBuddy(group, item));
                }
            }
        }
    }

    void fireLoaded() {
        for (final BuddyListListener listener : listeners) {
            listener.onBuddyListLoaded(this);
        }
    }

    /** Adds a group with the name; nothing is sent when the name is empty. */
    public void addGroup(final String name) {
        if (null == name || 0 == name.length()) {
            throw new IllegalArgumentException("group name is empty");
        }
        // The id from newId(-1) becomes the group id, with item id 0 and an empty member list.
        final SsiItem item = new SsiItem(name, service.newId(-1), 0, SsiItem.TYPE_GROUP).withIds(SsiItem.TLV_MEMBERS, Collections.<Integer>emptyList());
        service.change(SsiCommand.ADD, Collections.singletonList(item), new SsiService.ChangeCallback() {
            public void onResult(final SsiItem done, final int code) {
                // Success only adds the group to the root's member list; the groups map is not
                // touched here.
                if (SsiService.CODE_OK == code) {
                    updateRoot(done.getGroupId(), true);
                } else {
                    // A refused group is wrapped in a fresh SsiGroup for the listeners and is not
                    // put in the map.
                    for (final BuddyListListener listener : listeners) {
                        listener.onGroupAddFailed(BuddyList.this, new SsiGroup(BuddyList.this, done), code);
                    }
                }
            }
        });
    }

    /** Removes the buddies of the group, then the group. */
    public void removeGroup(final Subscription group) {
        final SsiGroup ssiGroup = (SsiGroup) group;
        final List<SsiItem> removed = new ArrayList<SsiItem>();
        for (final Object buddy : ssiGroup.getBuddies()) {
            removed.add(((MutableBuddy) buddy).getItem());
        }
        // The group item goes last in the same DELETE, after its buddies.
        removed.add(ssiGroup.getItem());
        service.change(SsiCommand.DELETE, removed, new SsiService.ChangeCallback() {
            public void onResult(final SsiItem done, final int code) {
                // Only a success for the group item changes the root; results for the buddy items
                // are not acted on.
                if (SsiService.CODE_OK == code && SsiItem.TYPE_GROUP == done.getType()) {
                    updateRoot(done.getGroupId(), false);
                }
            }
        });
    }

    /**
     * Moves the buddies, with their details, to the group: a copy of each is added there, and the
     * buddy is removed from its own group once the server has added its copy; a buddy whose copy
     * the server refuses stays where it was.
     */
    public void addBuddiesToGroup(final List<Message> buddies, final MutableGroup group) {
        final SsiGroup target = (SsiGroup) group;
        final List<SsiItem> added = new ArrayList<SsiItem>(buddies.size());
        final Map<Integer, Message> moved = new HashMap<Integer, Message>();
        for (final Message buddy : buddies) {
            final SsiItem item = ((MutableBuddy) buddy).getItem();
            // Each copy keeps the buddy's data under the target group id and a new item id, which
            // keys moved so that a result can be traced back to its buddy.
            final SsiItem copy = item.withIds(target.getGroupId(), service.newId(target.getGroupId()));
            added.add(copy);
            moved.put(copy.getItemId(), buddy);
        }
        target.addItems(added, null, new SsiService.ChangeCallback() {
            public void onResult(final SsiItem done, final int code) {
                final Message buddy = moved.get(done.getItemId());
                ((MutableBuddy) buddy).getGroup().removeBuddy(buddy);
            }
        });
    }

    /** Puts the group id in, or takes it out of, the member list of the root group. */
    private void updateRoot(final int groupId, final boolean add) {
        SsiItem root = service.getItem(0, 0);
        final boolean newRoot = null == root;
        // Without a root item, one is created and sent with ADD instead of MODIFY.
        if (newRoot) {
            root = new SsiItem("", 0, 0, SsiItem.TYPE_GROUP);
        }
        final List<Integer> ids = new ArrayList<Integer>(root.getIds(SsiItem.TLV_MEMBERS));
        // Removing the id first keeps it from appearing twice and moves it to the end when adding:
        // members 3, 7 with 3 added become 7, 3.
        ids.remove(Integer.valueOf(groupId));
        if (add) {
            ids.add(groupId);
        }
        service.change(newRoot ? SsiCommand.ADD : SsiCommand.MODIFY, Collections.singletonList(root.withIds(SsiItem.TLV_MEMBERS, ids)), null);
    }

    /**
     * An item was added or changed (old is null when it is new).
     */
    void itemChanged(final SsiItem old, final SsiItem item) {
        if (SsiItem.TYPE_GROUP == item.getType() && 0 != item.getGroupId()) {
            final SsiGroup group;
            final boolean isNew;
            // The lookup and the insertion share one locked block, so two events for one group
            // create only one SsiGroup; listeners are told after the lock is released.
            synchronized (this) {
                final SsiGroup known = groups.get(item.getGroupId());
                isNew = null == known;
                group = isNew ? new SsiGroup(this, item) : known;
                if (isNew) {
                    groups.put(item.getGroupId(), group);
                }
            }
            if (isNew) {
                for (final BuddyListListener listener : listeners) {
                    listener.onGroupAdded(this, group, Collections.emptyList());
                }
            } else {
                group.update(item);
            }
        } else if (SsiItem.TYPE_BUDDY == item.getType()) {
            final SsiGroup group = getGroup(item.getGroupId());
            // A buddy event for a group not in the map is ignored.
            if (null == group) {
                return;
            }
            final MutableBuddy known = group.find(item.getItemId());
            if (null != known) {
                known.update(item);
            } else {
                final MutableBuddy buddy = new MutableBuddy(group, item);
                group.put(buddy);
                for (final BuddyListListener listener : listeners) {
                    listener.onBuddyAdded(this, group, buddy);
                }
            }
        }
    }

    void itemRemoved(final SsiItem item) {
        if (SsiItem.TYPE_GROUP == item.getType() && 0 != item.getGroupId()) {
            final SsiGroup group;
            synchronized (this) {
                group = groups.remove(item.getGroupId());
            }
            if (null != group) {
                for (final BuddyListListener listener : listeners) {
                    listener.onGroupRemoved(this, group);
                }
            }
        } else if (SsiItem.TYPE_BUDDY == item.getType()) {
            final SsiGroup group = getGroup(item.getGroupId());
            // Listeners hear only of buddies that were found in a known group.
            final MutableBuddy buddy = (null == group) ? null : group.take(item.getItemId());
            if (null != buddy) {
                for (final BuddyListListener listener : listeners) {
                    listener.onBuddyRemoved(this, group, buddy);
                }
            }
        }
    }

    void fireBuddyAddFailed(final Message buddy, final int code) {
        for (final BuddyListListener listener : listeners) {
            listener.onBuddyAddFailed(this, buddy, code);
        }
    }

    public void fireBuddyModifyFailed(final Message buddy, final int code) {
        for (final BuddyListListener listener : listeners) {
            listener.onBuddyModifyFailed(this, buddy, code);
        }
    }
}
