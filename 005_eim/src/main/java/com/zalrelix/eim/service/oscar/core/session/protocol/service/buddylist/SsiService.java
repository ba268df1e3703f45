package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;
import com.zalrelix.eim.service.snac.factory.SnacRequestSentEvent;
import com.zalrelix.eim.service.snac.factory.SnacRequestTimeoutEvent;
import com.zalrelix.eim.service.snac.factory.SnacResponseEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The server-stored list of one connection (SNAC family 0x13): it loads the items, keeps them,
 * sends the changes the buddy and privacy lists ask for and applies the ones the server confirms
 * or pushes (made by another client of the same account).
 */
public final class SsiService implements SnacProcessor.PacketListener {

    /** Told the server's answer for each item of a change: 0 when done, else its error code. */
    public interface ChangeCallback {
        void onResult(SsiItem item, int code);
    }

    public static final int CODE_OK = 0x0000;
    public static final int CODE_TIMEOUT = -1;
    public static final int CODE_AUTH_REQUIRED = 0x000E;

    private final SnacProcessor processor;
    private final BuddyList buddyList;
    private final PrivacyList privacyList;
    private final Map<Long, SsiItem> items = new LinkedHashMap<Long, SsiItem>();
    private final List<SsiItem> loading = new ArrayList<SsiItem>();
    private final Random random = new Random();
    private boolean loaded = false;
    private Runnable onLoaded;

    public SsiService(final SnacProcessor processor) {
        this.processor = processor;
        this.buddyList = new BuddyList(this);
        this.privacyList = new PrivacyList(this);
        processor.addPacketListener(this);
    }

    public BuddyList getBuddyList() {
        return buddyList;
    }

    public PrivacyList getPrivacyList() {
        return privacyList;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    private static long key(final int groupId, final int itemId) {
        return ((long) groupId << 16) | itemId;
    }

    synchronized SsiItem getItem(final int groupId, final int itemId) {
        return items.get(key(groupId, itemId));
    }

    public synchronized List<SsiItem> getItems(final int type) {
        final List<SsiItem> found = new ArrayList<SsiItem>();
        for (final SsiItem item : items.values()) {
            if (item.getType() == type) {
                found.add(item);
            }
        }
        return found;
    }

    /** A free item id within the group, or a free group id when groupId is -1. */
    public synchronized int newId(final int groupId) {
        while (true) {
            final int id = 1 + random.nextInt(0x7ffe);
            if (-1 == groupId) {
                boolean used = false;
                for (final SsiItem item : items.values()) {
                    used |= item.getGroupId() == id;
                }
                if (!used) {
                    return id;
                }
            } else if (!items.containsKey(key(groupId, id))) {
                return id;
            }
        }
    }

    /**
     * Asks for the whole list. The reply may come in several SNACs; the list is in use once the
     * last came, and the server is then told to activate it.
     *
     * @param onLoaded run once the list is in use, or null
     */
    public void requestList(final Runnable onLoaded) {
        synchronized (this) {
            loading.clear();
            this.onLoaded = onLoaded;
        }
        processor.sendRequest(new Request(SsiCommand.simple(SsiCommand.REQUEST_LIST), new Request.Listener() {
            public void onSent(final SnacRequestSentEvent event) {
            }

            public void onResponse(final SnacResponseEvent event) {
                final SnacPacket packet = event.getSnacPacket();
                if (SsiCommand.FAMILY == packet.getFamily() && SsiCommand.LIST_REPLY == packet.getSubtype()) {
                    onListPart(packet);
                }
            }

            public void onTimeout(final SnacRequestTimeoutEvent event) {
            }
        }));
    }

    /**
     * One part of the list: version byte, item count, items, then the time of the last change.
     */
    void onListPart(final SnacPacket packet) {
        final ByteBlock data = packet.getData();
        if (data.getLength() < 3) {
            return;
        }
        final int count = ((data.get(1) & 0xff) << 8) | (data.get(2) & 0xff);
        final List<SsiItem> part = SsiItem.readItems(data, 3, count, null);
        final List<SsiItem> all;
        final Runnable done;
        synchronized (this) {
            loading.addAll(part);
            if (0 != (packet.getFlags() & SnacPacket.FLAG_MORE_REPLIES)) {
                return;
            }
            items.clear();
            for (final SsiItem item : loading) {
                items.put(key(item.getGroupId(), item.getItemId()), item);
            }
            all = new ArrayList<SsiItem>(loading);
            loading.clear();
            loaded = true;
            done = onLoaded;
            onLoaded = null;
        }
        buddyList.load(all);
        privacyList.load(all);
        processor.sendRequest(new Request(SsiCommand.simple(SsiCommand.ACTIVATE), null));
        buddyList.fireLoaded();
        if (null != done) {
            done.run();
        }
    }

    /**
     * Sends the change inside an edit transaction; each item the server accepts is applied here as
     * if the server had pushed it, and the callback gets every item's result.
     */
    public void change(final int subtype, final List<SsiItem> changed, final ChangeCallback callback) {
        final List<SsiItem> sent = Collections.unmodifiableList(new ArrayList<SsiItem>(changed));
        processor.sendRequest(new Request(SsiCommand.simple(SsiCommand.EDIT_START), null));
        processor.sendRequest(new Request(SsiCommand.items(subtype, sent), new Request.Listener() {
            public void onSent(final SnacRequestSentEvent event) {
            }

            public void onResponse(final SnacResponseEvent event) {
                final SnacPacket packet = event.getSnacPacket();
                if (SsiCommand.FAMILY != packet.getFamily() || SsiCommand.ACK != packet.getSubtype()) {
                    return;
                }
                final ByteBlock data = packet.getData();
                for (int i = 0; i < sent.size(); i++) {
                    final int code = (2 * i + 1 < data.getLength())
                            ? ((data.get(2 * i) & 0xff) << 8) | (data.get(2 * i + 1) & 0xff) : CODE_TIMEOUT;
                    if (CODE_OK == code) {
                        apply(subtype, Collections.singletonList(sent.get(i)));
                    }
                    if (null != callback) {
                        callback.onResult(sent.get(i), code);
                    }
                }
            }

            public void onTimeout(final SnacRequestTimeoutEvent event) {
                if (null != callback) {
                    for (final SsiItem item : sent) {
                        callback.onResult(item, CODE_TIMEOUT);
                    }
                }
            }
        }));
        processor.sendRequest(new Request(SsiCommand.simple(SsiCommand.EDIT_END), null));
    }

    /** Sends an authorization request to the buddy (ICQ). */
    void requestAuthorization(final String screenName, final String reason) {
        processor.sendRequest(new Request(SsiCommand.authorizationRequest(screenName, reason), null));
    }

    /** Changes the server pushes: added, modified or deleted items. */
    public void onSnacPacket(final SnacPacketEvent event) {
        final SnacPacket packet = event.getSnacPacket();
        if (SsiCommand.FAMILY != packet.getFamily()) {
            return;
        }
        final int subtype = packet.getSubtype();
        if (SsiCommand.ADD == subtype || SsiCommand.MODIFY == subtype || SsiCommand.DELETE == subtype) {
            apply(subtype, SsiItem.readItems(packet.getData()));
        } else if (SsiCommand.LIST_REPLY == subtype) {
            onListPart(packet);
        }
    }

    /**
     * Keeps the items and tells the lists, each item with the one it replaces (null when new).
     */
    void apply(final int subtype, final Collection<SsiItem> changed) {
        for (final SsiItem item : changed) {
            final SsiItem old;
            synchronized (this) {
                final long k = key(item.getGroupId(), item.getItemId());
                old = (SsiCommand.DELETE == subtype) ? items.remove(k) : items.put(k, item);
            }
            if (SsiCommand.DELETE == subtype) {
                buddyList.itemRemoved(null != old ? old : item);
                privacyList.itemRemoved(null != old ? old : item);
            } else {
                buddyList.itemChanged(old, item);
                privacyList.itemChanged(old, item);
            }
        }
    }
}
