package com.zalrelix.eim.model.transaction;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.event.ContactInviteEvent;
import com.zalrelix.eim.model.event.UserAddMessage;

import java.util.Set;

/**
 * Builds the transactions that move a user between the main list and the deny list, where a
 * service keeps a user in one of them only.
 */
public final class TransactionFactory {
    private TransactionFactory() {
    }

    /**
     * Adding a main-list user to the deny list: the user leaves every main group first.
     *
     * @param groups the main-list groups of the user
     */
    public static Transaction create(UserAddMessage add, Set groups) {
        final Transaction transaction = new Transaction(add.getUser().getUid(), add);
        int left = groups.size();
        for (Object group : groups) {
            transaction.addRemoval(new ContactInviteEvent(ContactListType.MAIN_TYPE, add.getUser(), (UidGroup) group, left),
                    ContactListType.MAIN_TYPE, (UidGroup) group);
            left--;
        }
        return transaction;
    }

    /**
     * Adding a denied user to the main list: the user leaves the deny list, kept in the given
     * group, first.
     */
    public static Transaction create(UserAddMessage add, UidGroup denyGroup) {
        final Transaction transaction = new Transaction(add.getUser().getUid(), add);
        transaction.addRemoval(new ContactInviteEvent(ContactListType.DENY_TYPE, add.getUser(), denyGroup, 1),
                ContactListType.DENY_TYPE, denyGroup);
        return transaction;
    }
}
