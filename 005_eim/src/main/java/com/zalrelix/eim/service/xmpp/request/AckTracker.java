/*
 * Counts the answers expected from a set of recipients for an action on one or two groups. It
 * reports separately whether every expected answer arrived and whether the exchange should end.
 */
package com.zalrelix.eim.service.xmpp.request;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;

import java.util.Set;

public class AckTracker implements AuthStage {
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_MULTI = 2;
    private int mode;
    private ContactListType owner;
    private UidGroup primary;
    private UidGroup secondary;
    private int remaining;
    private boolean done;
    Set<UidUser> recipients;

    public AckTracker(ContactListType owner, UidGroup primary, UidGroup secondary, int type, Set set) {
        this.owner = owner;
        mode = type;
        this.primary = primary;
        this.secondary = secondary;
        recipients = set;
        // Sized once from the set; the set itself is kept, so later changes to it affect
        // hasRecipient but not this count.
        remaining = set.size();
    }

    public UidGroup getPrimary() {
        return primary;
    }

    public UidGroup getSecondary() {
        return secondary;
    }

    public int getType() {
        return mode;
    }

    public ContactListType getOwner() {
        return owner;
    }

    // Counts down one pending answer; an extra answer or a flagged one marks the tracker done.
    public void acknowledge(boolean flag) {
        // With two recipients, two acknowledge(false) calls bring remaining to 0, so isComplete is
        // true while isDone stays false; a third call sets done.
        if (remaining > 0)
            remaining--;
        else
            done = true;
        if (!done && flag)
            done = true;
    }

    public boolean isComplete() {
        return remaining == 0;
    }

    public boolean isDone() {
        return done;
    }

    public boolean hasRecipient(UidUser uidUser) {
        return recipients.contains(uidUser);
    }

}
