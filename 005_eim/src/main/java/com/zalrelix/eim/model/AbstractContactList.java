/*
 * Base for contact lists that keeps the list type, list kind, picture provider, picture source and
 * factory for subclasses, and offers static helpers that build user contacts, group contacts and
 * group-rename records. Group lookup for a contact object is forwarded to the lookup by name, and
 * the default-group check can be switched off once, at construction.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.picture.PictureProvider;

import java.util.Enumeration;

abstract class AbstractContactList implements IContactList {

    protected final int listType;
    protected final ContactListType listKind;
    /**
     * When true, isGroupDefault answers false for every non-null name, whatever groups the factory
     * holds.
     */
    private final boolean skipDefaultGroup;
    protected final PictureProvider pictures;
    protected final PictureSource contactStore;
    protected final IEIMFactoryObject factory;

    AbstractContactList(final int listType, final ContactListType listKind, final boolean skipDefaultGroup,
            final PictureProvider pictures, final PictureSource contactStore,
            final IEIMFactoryObject factory) {
        this.listType = listType;
        this.listKind = listKind;
        this.skipDefaultGroup = skipDefaultGroup;
        this.pictures = pictures;
        this.contactStore = contactStore;
        this.factory = factory;
    }

    @Override
    public final int getListType() {
        // The value comes from listKind's type value.
        return listKind.getTypeValue();
    }

    @Override
    public Enumeration<String> getAllGroupsForContact(final IContact contact)
            throws NullPointerException, EIMExceptionContainer {
        // The contact must be non-null, because its name is read before the name-based lookup
        // runs.
        return getAllGroupsForContact(contact.getName());
    }

    @Override
    public boolean isGroupDefault(final String name) throws NullPointerException {
        // Null is rejected before the skip flag is read, so a null name throws even when
        // default-group checks are switched off.
        if (null == name) {
            throw new NullPointerException("group");
        }
        if (skipDefaultGroup) {
            return false;
        }
        // The name is matched against the display names of the factory's default uid group.
        return (factory.getDefaultUidGroup().hasDisplayName(name));
    }

    static IContact createUserContact(
            final int listType, final int protoType, final EIMUser user, final UidGroup group,
            final PictureProvider pic, final PictureSource store) {
        // Builds a UserContact for the given user and group, so callers get the contact only
        // through the IContact interface.
        return new UserContact(listType, protoType, user, group, pic, store);
    }

    static IContact createGroupContact(final int listType, final int protoType, final UidUser uidUser,
            final UidGroup group, final ContactListManager manager,
            final PictureProvider pic) {
        // Group contacts are built as PresenceUser objects, which also receive the contact list
        // manager.
        return new PresenceUser(listType, protoType, uidUser, group, manager, pic);
    }

    static GroupRename createContactGroup(final UidGroup fromGroup) {
        // A rename record built from one group only.
        return new GroupRename(fromGroup);
    }

    /**
     * A rename record holding the source group and the target group.
     */
    static GroupRename createContactGroupPair(final UidGroup fromGroup, final UidGroup toGroup) {
        return new GroupRename(fromGroup, toGroup);
    }

}
