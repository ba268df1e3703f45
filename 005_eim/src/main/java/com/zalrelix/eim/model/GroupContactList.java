/*
 * Exposes one kind of contact list, picked by listKind, as groups and their contacts, answering
 * every query from a shared ContactListManager. When that container is null, counts return 0 and
 * the group enumeration is empty, while queries that name a contact or group throw
 * EIMExceptionContainer. Contact IDs are turned into UidUser through the factory, so bad IDs fail
 * before the container is asked.
 */
package com.zalrelix.eim.model;

import com.zalrelix.commonutil.data.collections.CollectionUtil;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.picture.PictureProvider;
import com.zalrelix.eim.util.EIMCollectionUtil;
import com.zalrelix.eim.util.bimap.Relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

final class GroupContactList extends AbstractContactList
{

/**
 * May be null; every public method checks it before use.
 */
private final ContactListManager container;


    /**
     * Creates the GroupContactList.
     */
    GroupContactList (final int listType, final ContactListType listKind, final ContactListManager container,
                      final boolean skipDefaultGroup, final PictureProvider pictures, final IEIMFactoryObject factory)
    {
        super (listType, listKind, skipDefaultGroup, pictures, container, factory);

        this.container = container;
    }



    public int getGroupCount ()
    { return (null != container) ? container.getContactCount (listKind) : 0; }


    public Enumeration<String> getGroups ()
    {
        // Each UID is turned into its name string, so callers get names, not objects.
        return (null != container) ? EIMCollectionUtil.nameEnumeration (container.getUidsInList (listKind))
                                   : CollectionUtil.emptyEnumeration ();
    }


    public int getGroupCountForContact (final String contactId)
    throws NullPointerException, IllegalArgumentException, EIMExceptionContainer
    {
        if (null != container)
        {
            // The factory checks the ID as a username, so a null or blank ID throws
            // IllegalArgumentException before the container is queried.
            final UidUser contact = factory.createUidUser (contactId);
            return container.countContactGroups (listKind, contact);
        }

        // Unlike the count methods, a missing container here raises error code 1 carrying the
        // contact ID instead of returning 0.
        throw new EIMExceptionContainer (1, contactId);
    }



    /**
     * Returns all group names for a given contact ID.
     * Each element of the resulting enumeration is the group name string, not a <CODE>UidGroup</CODE>.
     */
    public Enumeration<String> getAllGroupsForContact (final String contactId)
    throws NullPointerException, IllegalArgumentException, EIMExceptionContainer
    {
        if (null != container)
        {
            final UidUser contact = factory.createUidUser (contactId);
            return EIMCollectionUtil.nameEnumeration (container.getGroupsOfUid (listKind, contact));
        }

        throw new EIMExceptionContainer (1, contactId);
    }



    public int getContactCount ()
    { return (null != container) ? container.countUidsInList (listKind) : 0; }


    public IContact[] getContacts ()
    {
        final IContact[] ret;

        if (null != container)
        {
            final Collection<IContact> contacts = new ArrayList<IContact> ();
            // Each group and user pair is visited; returning true keeps the walk going to the end.
            // A contact in two groups gives two IContact entries, one per group.
            container.getListGroupMap (listKind).allMatch (new Relation.PairPredicate<UidGroup, UidUser> ()
                {
                    public boolean test (final UidGroup group, final UidUser uid)
                    {
                        final IContact contact = createContact (uid, group);
                        contacts.add (contact);
                        return true;
                    }
                });

            // An array of the exact size is filled from the collected contacts.
            ret = contacts.toArray (new IContact [contacts.size ()]);
        }

        else
            ret = new IContact [0];

        return ret;
    }


    public int getGroupContactCount (final String groupName)
    throws NullPointerException, IllegalArgumentException, EIMExceptionContainer
    {
        if (null != container)
        {
            final UidGroup group = container.getGroupByName (listKind, groupName);
            return container.countContactsInGroup (listKind, group);
        }

        // Group-based queries without a container report error code 11 with the group name.
        throw new EIMExceptionContainer (11, groupName);
    }


    public Enumeration<String> getContactsInGroup (final String groupName)
    throws NullPointerException, IllegalArgumentException, EIMExceptionContainer
    {
        if (null != container)
        {
            final UidGroup group = container.getGroupByName (listKind, groupName);
            return EIMCollectionUtil.nameEnumeration (container.getUidsInGroup (listKind, group));
        }

        throw new EIMExceptionContainer (11, groupName);
    }


    public IContact getContactInGroup (final String contactId, final String groupName)
    throws NullPointerException, IllegalArgumentException, EIMExceptionContainer
    {
        if (null != container)
        {
            // The ID is checked first, so an invalid ID fails before the group name is resolved.
            final UidUser contact = factory.createUidUser (contactId);
            return createContact (contact, container.getGroupByName (listKind, groupName));
        }

        throw new EIMExceptionContainer (11, groupName);
    }



    /**
     * Shared by getContacts and getContactInGroup; it passes the list kind's numeric type value
     * together with this list's container and picture provider.
     */
    private IContact createContact (final UidUser contact, final UidGroup group)
    { return createGroupContact (listType, listKind.getTypeValue (), contact, group, container, pictures); }

} // End of GroupContactList class
