/*
 * Drives a TransactionQueue with transactions from TransactionFactory that move bob between the
 * main and deny lists. Each resolve or find returns the next action, which is an invite event
 * asking for one removal or, at the end, the original add message. Confirmations arrive as
 * ContactInfoEvents, and only the one matching the group currently awaited advances the queue. A
 * new request for the same user drops a pending wait.
 */
package com.zalrelix.eim.model.transaction;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMObjectFactory;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.event.ContactInfoEvent;
import com.zalrelix.eim.model.event.ContactInviteEvent;
import com.zalrelix.eim.model.event.UserAddMessage;
import org.junit.Test;

import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.*;

/**
 * Moving a contact between the main and the deny list, where the service keeps it in one only.
 */
public class ContactMoveTransactionSvcTest {

    /**
     * All users and groups come from one factory, so the uid and group values compared below are
     * built the same way.
     */
    private final EIMObjectFactory factory = new EIMObjectFactory();
    private final EIMUser bob = factory.createUser(factory.createUidUser("bob"));
    private final UidGroup friends = factory.createUidGroup("Friends");
    private final UidGroup work = factory.createUidGroup("Work");

    @Test
    public void denyAddWaitsUntilTheUserLeftEveryMainGroup() {
        // LinkedHashSet keeps insertion order, which is why friends is asked for first and work
        // second.
        Set<UidGroup> groups = new LinkedHashSet<UidGroup>();
        groups.add(friends);
        groups.add(work);
        UserAddMessage deny = new UserAddMessage(ContactListType.DENY_TYPE, bob, factory.getDefaultUidGroup());
        TransactionQueue queue = new TransactionQueue();

        Action first = queue.resolve(TransactionFactory.create(deny, groups));
        assertTrue(first instanceof ContactInviteEvent);
        assertEquals(friends, ((ContactInviteEvent) first).getGroup());
        // The count equals the two main groups bob must leave before the deny add may go out.
        assertEquals(2, ((ContactInviteEvent) first).getInviteCount());

        // A removal from another group does not let the next step go.
        assertNull(queue.find(new ContactInfoEvent(ContactListType.MAIN_TYPE, bob.getUid(), work)));

        Action second = queue.find(new ContactInfoEvent(ContactListType.MAIN_TYPE, bob.getUid(), friends));
        assertEquals(work, ((ContactInviteEvent) second).getGroup());
        // Once the last group confirms, find hands back the original deny message itself, and the
        // finished transaction leaves the queue.
        assertSame(deny, queue.find(new ContactInfoEvent(ContactListType.MAIN_TYPE, bob.getUid(), work)));
        assertEquals(0, queue.size());
    }

    @Test
    public void mainAddFirstLeavesTheDenyListAndANewRequestReplacesTheWait() {
        UserAddMessage add = new UserAddMessage(ContactListType.MAIN_TYPE, bob, friends);
        TransactionQueue queue = new TransactionQueue();

        // Adding to the main list first needs a removal from the deny list, which stays queued
        // until it is confirmed.
        ContactInviteEvent removal = (ContactInviteEvent) queue.resolve(TransactionFactory.create(add, factory.getDefaultUidGroup()));
        assertEquals(ContactListType.DENY_TYPE, removal.getList());
        assertEquals(1, queue.size());

        // Tracking a newer add for the same user replaces the waiting transaction, so the later
        // deny confirmation matches nothing.
        queue.track(new UserAddMessage(ContactListType.MAIN_TYPE, bob, work));
        assertEquals(0, queue.size());
        assertNull(queue.find(new ContactInfoEvent(ContactListType.DENY_TYPE, bob.getUid(), factory.getDefaultUidGroup())));
    }
}
