/*
 * Mirrors the privacy items of the server-stored list. load rebuilds the mode and the permit and
 * deny name sets, and itemChanged and itemRemoved apply single items and then tell the listeners.
 * The public setters never touch this local state: they find the current item through
 * service.getItems and only send ADD, MODIFY or DELETE. So the local view changes only when an
 * item is passed to itemChanged or itemRemoved. State is guarded by this object's lock, and
 * listeners are called after it is released.
 */
package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The privacy part of the server-stored list: the mode (held by the privacy item), the allowed
 * (permit items) and the blocked (deny items) screen names.
 */
public final class PrivacyList {
    private final SsiService service;
    /**
     * Copy-on-write, so a listener may be added or removed during a notification loop; addIfAbsent
     * keeps a twice-registered listener from being called twice.
     */
    private final CopyOnWriteArrayList<PrivacyListListener> listeners = new CopyOnWriteArrayList<PrivacyListListener>();
    private final Set<ScreenName> permits = new LinkedHashSet<ScreenName>();
    private final Set<ScreenName> denies = new LinkedHashSet<ScreenName>();
    /**
     * Reset to allow-all by load before the items are replayed.
     */
    private PrivacyMode mode = PrivacyMode.ALLOW_ALL;

    PrivacyList(final SsiService service) {
        this.service = service;
    }

    public void addListener(final PrivacyListListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final PrivacyListListener listener) {
        listeners.remove(listener);
    }

    /** The mode of the privacy item; all are allowed while there is none. */
    public synchronized PrivacyMode getPrivacyMode() {
        return mode;
    }

    /**
     * A copy taken under the lock, so callers and listeners get a snapshot that later changes do
     * not alter.
     */
    public synchronized Set getPermitList() {
        return Collections.unmodifiableSet(new LinkedHashSet<ScreenName>(permits));
    }

    public synchronized Set getDenyList() {
        return Collections.unmodifiableSet(new LinkedHashSet<ScreenName>(denies));
    }

    void load(final Collection<SsiItem> items) {
        synchronized (this) {
            // Cleared first so names and a mode from an earlier load do not survive; a load tells
            // no listener.
            permits.clear();
            denies.clear();
            mode = PrivacyMode.ALLOW_ALL;
            for (final SsiItem item : items) {
                take(item);
            }
        }
    }

    /** Keeps what the item says; the caller holds the lock. */
    private void take(final SsiItem item) {
        if (SsiItem.TYPE_PERMIT == item.getType()) {
            permits.add(new ScreenName(item.getName()));
        } else if (SsiItem.TYPE_DENY == item.getType()) {
            denies.add(new ScreenName(item.getName()));
        } else if (SsiItem.TYPE_PRIVACY == item.getType()) {
            // getByte gives -1 for a missing or empty TLV, and of returns null for it or any
            // unknown code, so the mode is kept; a byte of 3 sets ALLOW_ALLOWED. Buddy and group
            // items fall through all branches unchanged.
            final PrivacyMode itemMode = PrivacyMode.of(item.getByte(SsiItem.TLV_PRIVACY_MODE));
            if (null != itemMode) {
                mode = itemMode;
            }
        }
    }

    /** Changes the privacy item, or adds one when the list has none. */
    public void setPrivacyMode(final PrivacyMode newMode) {
        // The mode goes as a one-byte TLV of its code, so BLOCK_ALL becomes {2}; the local mode is
        // not changed here.
        final byte[] code = new byte[] {(byte) newMode.getCode()};
        final SsiItem current = findItem(SsiItem.TYPE_PRIVACY, null);
        if (null != current) {
            service.change(SsiCommand.MODIFY, Collections.singletonList(current.withTlv(SsiItem.TLV_PRIVACY_MODE, code)), null);
        } else {
            // With no privacy item yet, a new one is added with an empty name in group 0.
            final SsiItem added = new SsiItem("", 0, service.newId(0), SsiItem.TYPE_PRIVACY).withTlv(SsiItem.TLV_PRIVACY_MODE, code);
            service.change(SsiCommand.ADD, Collections.singletonList(added), null);
        }
    }

    public void addDeny(final ScreenName name) {
        add(SsiItem.TYPE_DENY, name);
    }

    public void removeDeny(final ScreenName name) {
        remove(SsiItem.TYPE_DENY, name);
    }

    public void addPermit(final ScreenName name) {
        add(SsiItem.TYPE_PERMIT, name);
    }

    public void removePermit(final ScreenName name) {
        remove(SsiItem.TYPE_PERMIT, name);
    }

    /** Nothing is sent for a name the list has already. */
    private void add(final int type, final ScreenName name) {
        if (null == findItem(type, name)) {
            final SsiItem added = new SsiItem(name.getFormatted(), 0, service.newId(0), type);
            service.change(SsiCommand.ADD, Collections.singletonList(added), null);
        }
    }

    /** Nothing is sent for a name the list does not have. */
    private void remove(final int type, final ScreenName name) {
        final SsiItem item = findItem(type, name);
        if (null != item) {
            service.change(SsiCommand.DELETE, Collections.singletonList(item), null);
        }
    }

    /** The first item of the type, with the name when one is given. */
    private SsiItem findItem(final int type, final ScreenName name) {
        for (final SsiItem item : service.getItems(type)) {
            // A null name accepts the first item of the type; otherwise the first item in the
            // service's order that name.matches wins.
            if (null == name || name.matches(item.getName())) {
                return item;
            }
        }
        return null;
    }

    void itemChanged(final SsiItem old, final SsiItem item) {
        final PrivacyMode oldMode;
        final PrivacyMode newMode;
        final boolean added;
        synchronized (this) {
            oldMode = mode;
            // Decided before take adds the name, so only a name new to its set counts; a known
            // permit or deny item, or a privacy item, fires no buddy event.
            added = (SsiItem.TYPE_PERMIT == item.getType() && !permits.contains(new ScreenName(item.getName())))
                    || (SsiItem.TYPE_DENY == item.getType() && !denies.contains(new ScreenName(item.getName())));
            take(item);
            newMode = mode;
        }
        // A privacy byte changing from 1 to 4 fires onPrivacyModeChanged with ALLOW_ALL and
        // BLOCK_BLOCKED.
        if (oldMode != newMode) {
            for (final PrivacyListListener listener : listeners) {
                listener.onPrivacyModeChanged(this, oldMode, newMode);
            }
        }
        if (added) {
            final ScreenName name = new ScreenName(item.getName());
            // Taken after take, so the snapshots already hold the new name.
            final Set allowed = getPermitList();
            final Set blocked = getDenyList();
            for (final PrivacyListListener listener : listeners) {
                if (SsiItem.TYPE_PERMIT == item.getType()) {
                    listener.onBuddyAllowed(this, allowed, blocked, name);
                } else {
                    listener.onBuddyBlocked(this, allowed, blocked, name);
                }
            }
        }
    }

    void itemRemoved(final SsiItem item) {
        final ScreenName name = new ScreenName(item.getName());
        final boolean removed;
        synchronized (this) {
            if (SsiItem.TYPE_PERMIT == item.getType()) {
                removed = permits.remove(name);
            } else if (SsiItem.TYPE_DENY == item.getType()) {
                removed = denies.remove(name);
            } else {
                // Removing a privacy item, or any other type, leaves the mode as it was and tells
                // no one.
                removed = false;
            }
        }
        // False when the name was not in its set, so a repeated removal fires nothing.
        if (removed) {
            final Set allowed = getPermitList();
            final Set blocked = getDenyList();
            for (final PrivacyListListener listener : listeners) {
                if (SsiItem.TYPE_PERMIT == item.getType()) {
                    listener.onBuddyDisallowed(this, allowed, blocked, name);
                } else {
                    listener.onBuddyUnblocked(this, allowed, blocked, name);
                }
            }
        }
    }
}
