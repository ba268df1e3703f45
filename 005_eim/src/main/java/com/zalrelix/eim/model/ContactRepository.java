package com.zalrelix.eim.model;

import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.picture.EIMPictureAttributes;

import java.util.Set;

/**
 * Repository of the users and groups of the contact lists.
 */
public interface ContactRepository
{
	/**
	 * Checks if the given uid of a user is in the collection of contacts.
	 * @param uidUser the uid to check.
	 * @return true if the uid is in the collection of contacts.
	 */
	boolean containsUser(final UidUser uidUser);

	/**
	 * Checks if the given user is found in the given contact list.
	 * @param uidUser the user uid to check.
	 * @param listType the contact list to find the user into.
	 * @return true if the uid found in the given list, else false.
	 * @throws NullPointerException if either parameter is null.
	 */
	boolean isUserInGroup(final UidUser uidUser, final ContactListType listType) throws NullPointerException;

	/**
	 * Gets the {@link EIMUser} object by the given user uid.
	 * @param uidUser the user uid to search the object.
	 * @return the contact by the given uid.
	 * @throws NullPointerException if the parameter is null.
	 * @throws EIMExceptionContainer if the user does not exist.
	 */
	EIMUser getUser(final UidUser uidUser) throws NullPointerException, EIMExceptionContainer;

	/**
	 * Gets the state of the given user.
	 * @param uidUser the uid of the user for which to return the state.
	 * @return the user state.
	 * @throws EIMExceptionContainer if the user is not found.
	 */
	EIMState getUserState(final UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * Gets the name for the given user.
	 * @param uidUser the uid of the user for which to return the name.
	 * @return the user name.
	 * @throws EIMExceptionContainer if the user is not found.
	 */
	String getUserName(final UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * Gets the user detail for a given user.
	 * @param uidUser the uid of the user.
	 * @return the user details.
	 * @throws EIMExceptionContainer if the user does not exist.
	 */
	EIMDetailsUser getUserDetails(final UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * Gets a user property.
	 * @param uidUser the uid of the user.
	 * @param name the name of the property.
	 * @return the property value.
	 * @throws EIMExceptionContainer if the user does not exist.
	 */
	Object getUserProperty(final UidUser uidUser, final String name) throws EIMExceptionContainer;

	/**
	 * Gets the attributes for the given user.
	 * @param uidUser the uid of the user.
	 * @return the picture attributes.
	 * @throws EIMExceptionContainer if the user does not exist.
	 */
	EIMPictureAttributes getAttributesFor(final UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * Gets details about the current user.
	 * @return details about the current user.
	 */
	EIMDetailsUser getDetails();

	/**
	 * Gets a property of the current user.
	 * @param name the name of the user property.
	 * @return the property value.
	 */
	Object getProperty(final String name);

	/**
	 * Gets the current user attributes.
	 * @return the current user picture attributes.
	 */
	EIMPictureAttributes getAttributes();

	/** @return the client state. */
	EIMState getState();

	/** @return the client status. */
	EIMStatus getStatus();

	/** @return the uid of the current user. */
	UidUser getCurrentUser();

	/**
	 * Gets the group uid for the given list type and group name.
	 * @param listType the type of list to check, {@link ContactListType}.
	 * @param nameGroup the name of the group to find.
	 * @return the group uid for the given name.
	 * @throws EIMExceptionContainer if the group name is not found.
	 */
	UidGroup getGroup(final ContactListType listType, final String nameGroup) throws EIMExceptionContainer;

	/**
	 * Creates an uid for given user name and value.
 	 * @param nameUser the name of the user.
 	 * @param uidUser the value for the user.
	 * @return the uid of the user.
	 * @throws EIMExceptionContainer if the user cannot be created.
	 */
	UidUser createUser(final String nameUser, final Object uidUser) throws EIMExceptionContainer;

	/**
	 * Gets the groups of the given user.
	 * @param uidUser the uid of the user for which to return the groups.
	 * @return set of the group uids of the user.
	 * @throws EIMExceptionContainer if the user is not found.
	 */
	Set/*<UidGroup>*/ getGroupsOfUser(final UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * Gets binding counts for the given user in a given list.
	 * @param listType the type of list to search.
	 * @param uidUser the uid of the user to search.
	 * @return the binding count.
	 * @throws EIMExceptionContainer if the user is not found.
	 */
	int getBindingCount(final ContactListType listType, final UidUser uidUser) throws EIMExceptionContainer;

	/** @return the number of contacts in a given contact list. */
	int getContactCountInGroup(final ContactListType listType);

	/** @return the uids of the groups. */
	Set<UidGroup> getGroupUids();

	/** @return number of all contacts amongst all contact lists. */
	int getContactCountTotal();

	/**
	 * Gets a set of contacts belonging to a given contact list type.
	 * @param listType the contact list indicated by type.
	 * @return the set of contacts belonging to the indicated list.
	 */
	Set/*<UidUser>*/ getContactsOfGroup(final ContactListType listType);

	/** @return the set of all {@link UidUser} user instances. */
	Set<UidUser> getUids();
}
