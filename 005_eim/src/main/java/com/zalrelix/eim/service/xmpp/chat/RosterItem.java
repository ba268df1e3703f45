/*
 * Holds one contact list entry: its address, display name and two subscription-related values.
 * Renaming through setName changes the local name and at once sends an IQ of type SET carrying
 * this entry, built by toPacket, over the connection. updateFrom changes the same fields locally
 * without sending anything. Equality depends only on the user address.
 */
package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.RosterPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class RosterItem {
    private String user;
    private String name;
    private RosterPacket.RosterAction subscriptionType;
    private RosterPacket.SubscriptionType askType;
    private AbstractXmppConnection connection;

    RosterItem(String user, String name, RosterPacket.RosterAction subscriptionType, RosterPacket.SubscriptionType askType, AbstractXmppConnection connection) {
        this.user = user;
        this.name = name;
        this.subscriptionType = subscriptionType;
        this.askType = askType;
        this.connection = connection;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Returns early only when the new name is non-null and equal; setting null always sends,
        // even if the name was already null.
        if (name != null && name.equals(this.name)) {
            return;
        } else {
            // The field is set before the packet is built because toPacket reads the name back
            // through getName.
            this.name = name;
            RosterPacket packet = new RosterPacket();
            packet.setType(IQ.IQType.SET);
            packet.addItem(toPacket(this));
            connection.sendPacket(packet);
            return;
        }
    }

    void updateFrom(String name, RosterPacket.RosterAction subscriptionType, RosterPacket.SubscriptionType askType) {
        this.name = name;
        this.subscriptionType = subscriptionType;
        this.askType = askType;
    }

    public Collection<ContactGroup> getGroups() {
        ArrayList arraylist = new ArrayList();
        return Collections.unmodifiableCollection(arraylist);
    }

    public RosterPacket.RosterAction getSubscriptionType() {
        return subscriptionType;
    }

    public RosterPacket.SubscriptionType getAskType() {
        return askType;
    }

    @Override
    public String toString() {
        StringBuilder stringbuilder = new StringBuilder();
        // Formats as name, colon, user, then groups in brackets; name N, user u@h and groups a and
        // b give "N: u@h [a, b]", and without a name the text starts with the user.
        if (name != null)
            stringbuilder.append(name).append(": ");
        stringbuilder.append(user);
        Collection collection = getGroups();
        if (!collection.isEmpty()) {
            stringbuilder.append(" [");
            Iterator iterator = collection.iterator();
            // The first group is written before the loop so that commas fall only between names.
            stringbuilder.append(((ContactGroup) iterator.next()).getName());
            while (iterator.hasNext()) {
                stringbuilder.append(", ");
                stringbuilder.append(((ContactGroup) iterator.next()).getName());
            }
            stringbuilder.append("]");
        }
        return stringbuilder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // user is dereferenced directly, so it must be non-null on this entry.
        if (obj == null || !(obj instanceof RosterItem))
            return false;
        else
            return user.equals(((RosterItem) obj).getUser());
    }

    static RosterPacket.MucItem toPacket(RosterItem rosterItem) {
        // subscriptionType becomes the item's action and askType its subscription type, following
        // the field types rather than the names.
        RosterPacket.MucItem item = new RosterPacket.MucItem(rosterItem.getUser(), rosterItem.getName());
        item.setAction(rosterItem.getSubscriptionType());
        item.setSubscriptionType(rosterItem.getAskType());
        for (ContactGroup group : (Collection<ContactGroup>) (Collection) rosterItem.getGroups()) {
            item.addGroup(group.getName());
        }

        return item;
    }
}
