/*
 * Builds a UserGroupStore with two groups on the main list and checks how users are bound to
 * groups, moved and dropped. code runs an action expected to throw EIMExceptionContainer and
 * returns its error code, failing the test if nothing is thrown. The codes observed are 12 for an
 * existing group name, 11 for an unknown group, 2 for a user already present and 1 for an unknown
 * user.
 */
package com.zalrelix.eim.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrelix.eim.model.exception.EIMExceptionContainer;

import org.junit.Before;
import org.junit.Test;

/**
 * The contact list store: groups and users of a list, their bindings and the error codes.
 */
public class EimContactListStoreTest {

    private static final ContactListType MAIN = ContactListType.MAIN_TYPE;

    /**
     * One factory creates every uid and user and is also handed to the store.
     */
    private final EIMObjectFactory factory = new EIMObjectFactory();
    private UserGroupStore store;
    private UidGroup friends;
    private UidGroup work;
    private UidUser bob;

    @Before
    public void setUp() throws Exception {
        store = new UserGroupStore(factory.createUidUser("owner"), factory);
        friends = factory.createUidGroup("Friends");
        work = factory.createUidGroup("Work");
        bob = factory.createUidUser("Bob");
        store.addGroup(MAIN, friends);
        store.addGroup(MAIN, work);
    }

    /**
     * Returns the code of the EIMExceptionContainer thrown by action. fail throws AssertionError,
     * so the return after it is never reached.
     */
    private static int code(final Runnable0 action) {
        try {
            action.run();
        } catch (EIMExceptionContainer ex) {
            return ex.getCodeError();
        }
        fail("no container error");
        return 0;
    }

    /**
     * Like Runnable but allowed to throw EIMExceptionContainer, so store calls can be passed to
     * code as lambdas.
     */
    private interface Runnable0 {
        void run() throws EIMExceptionContainer;
    }

    @Test
    public void userIsBoundMovedAndDroppedWithItsLastGroup() throws Exception {
        store.addUser(MAIN, factory.createUser(bob), friends);
        assertTrue(store.containsUserInGroup(MAIN, bob, friends));
        // user uids ignore case
        assertTrue(store.containsUser(MAIN, factory.createUidUser("BOB")));
        assertEquals(1, store.getEntryCount(MAIN, friends));

        // a move binds to the new group, then unbinds from the old one
        store.moveUser(MAIN, bob, work);
        store.addUserToGroup(MAIN, bob, friends);
        assertFalse(store.containsUserInGroup(MAIN, bob, friends));
        assertTrue(store.containsUserInGroup(MAIN, bob, work));
        assertEquals(0, store.getEntryCount(MAIN, friends));

        // After this call bob is gone from the list entirely, and getUser reports code 1, the
        // unknown-user code.
        store.addUserToGroup(MAIN, bob, work);
        assertFalse(store.containsUser(MAIN, bob));
        assertEquals(1, code(() -> store.getUser(bob)));
    }

    @Test
    public void formalErrorsCarryTheirCodes() throws Exception {
        // A group uid created anew from the name already added in setUp is refused with code 12.
        assertEquals(12, code(() -> store.addGroup(MAIN, factory.createUidGroup("Friends"))));
        final UidGroup missing = factory.createUidGroup("Missing");
        assertEquals(11, code(() -> store.addUser(MAIN, factory.createUser(bob), missing)));
        store.addUser(MAIN, factory.createUser(bob), friends);
        // bob is already on the list under friends, so adding him under work gives code 2 instead
        // of a second binding.
        assertEquals(2, code(() -> store.addUser(MAIN, factory.createUser(bob), work)));
        // Moving a user never added gives code 1.
        assertEquals(1, code(() -> store.moveUser(MAIN, factory.createUidUser("nobody"), work)));
    }

    @Test
    public void removingAGroupDropsOnlyTheUsersLeftWithoutGroup() throws Exception {
        final UidUser ann = factory.createUidUser("Ann");
        store.addUser(MAIN, factory.createUser(bob), friends);
        store.addUser(MAIN, factory.createUser(ann), friends);
        store.moveUser(MAIN, ann, work);

        // friends was the only group of bob, so he goes with it, while ann, moved to work, stays.
        store.removeGroup(MAIN, friends);

        assertFalse(store.containsEntry(MAIN, friends));
        assertFalse(store.containsUser(MAIN, bob));
        assertTrue(store.containsUserInGroup(MAIN, ann, work));
        try {
            // The default group was never added here, so removing it gives 11, the same code as an
            // unknown group.
            store.removeGroup(MAIN, factory.getDefaultUidGroup());
            fail("default group removed");
        } catch (EIMExceptionContainer ex) {
            // the default group was never added to this list
            assertEquals(11, ex.getCodeError());
        }
    }
}
