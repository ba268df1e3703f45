package com.zalrelix.eim;

import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.util.bimap.Relation;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Shared Address Book Session.
 */
public interface EIMSession {

	/**
	 * Delete all caches from the session.
	 */
	void clear();

	/**
	 * gets the eimid from the current logged in user.
	 *
	 * @return the eimid from the current logged in user
	 */
	UidUser getOwnUid();

	/**
	 * check if the user is inside address book.
	 *
	 * @param uid unique user id
	 * @return true if the user is inside address book, otherwise false
	 */
	boolean isInContactList(UidUser uid);

	/**
	 * gets the name from the current logged in user.
	 *
	 * @return the name from the current logged in user
	 */
	String getLoginName();

	/**
	 * gets the details from current logged in user.
	 *
	 * @return the details from current logged in user
	 */
	EIMDetailsUser getOwnDetails();

	/**
	 * gets the property from the current logged in user. Properties are strings, or objects implementing the Serializable interface.
	 *
	 * @param key key
	 * @return the property from the current logged in user
	 */
	Object getProperty(String key);

	/**
	 * gets the state from session.
	 *
	 * @return the state from session
	 */
	EIMState getState();

	/**
	 * gets the status of the current logged in user. Blocked is not handled by status objects, get this information with
	 * {@link EIMSession#isBlocked(com.zalrelix.eim.model.UidUser)}.
	 *
	 * @return the status of the current logged in user.
	 */
	EIMStatus getStatus();

	/**
	 * sets a new state for session.
	 *
	 * @param state a state from session
	 */
	void setState(EIMState state);

	/**
	 * set a new status for the current logged in user. Blocked is not handled by status objects, get this information with
	 * {@link EIMSession#isBlocked(com.zalrelix.eim.model.UidUser)}.
	 *
	 * @param status a state for the current logged in user
	 * @return the previous status
	 */
	EIMStatus setStatus(EIMStatus status);

	/**
	 * set's the details from the current logged in user.
	 *
	 * @param details    user details
	 * @param countryId  the new country id
	 */
	void updateOwnDetails(EIMDetailsUser details, int countryId);

	/**
	 * closes the session.
	 */
	void disconnect();

	/**
	 * check if session is connected.
	 *
	 * @return <code>true</code>, when the session is connected
	 */
	boolean isConnected();

	/**
	 * set's the picture from the current logged in user.
	 *
	 * @param pictureAttributes a picture
	 */
	void setPicture(EIMPictureAttributes pictureAttributes);

	/**
	 * gets the picture from currentlog in user
	 *
	 * @return the picture from currentlog in user
	 */
	EIMPictureAttributes getPicture();

	/**
	 * Check if the current logged in user has the other user blocked.
	 *
	 * @param uid the other user
	 * @return <code>true</code>, if the current logged in user has the other user blocked
	 */
	boolean isBlocked(UidUser uid);

	/**
	 * returns true if the given user is listed in the given contact list orwise false.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param uid      user eimid
	 * @return returns true if the given user is listed or orwise false.
	 */
	boolean containsUser(ContactListType contactListType, UidUser uid);

	/**
	 * returns true if the given group is listed in the given contact list othwerwise false.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param group    group id
	 * @return returns true if the given group is listed orwise false.
	 */
	boolean containsEntry(ContactListType contactListType, UidGroup group);

	/**
	 * returns true if the given user is in the group,  in the given contact list orwise false.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param uid      user id
	 * @param group    group id
	 * @return returns true if the given user is in the group
	 */
	boolean containsUserInGroup(ContactListType contactListType, UidUser uid, UidGroup group);

	/**
	 * adds a <code>addressBookChangeListener</code> to the session, which inform the listener when the address book or
	 * <b>my details</b> has been changed. <br> A view component which need to show changes from the address book, should
	 * register itself to a session at creation time with this method.
	 *
	 * @param addressBookModel a address book model
	 */
	void addListener(AddressBookModel addressBookModel);

	/**
	 * adds an user to the given list. Blocked and Pending is always added to the Deny list.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param user     uses as basic information the user eim id and a optional display name.
	 *                 The eimid has to be part of the local eimid cache.
	 * @param group    group id
	 */
	void addUser(ContactListType contactListType, EIMUser user, UidGroup group) throws EIMExceptionContainer;

	/**
	 * removes a user from the from all lists.
	 *
	 * @param uidUser user eim id
	 * @throws EIMExceptionContainer when an error occurs
	 */
	void removeUser(UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * set's a user status.
	 *
	 * @param uidUser user eim id
	 * @param status   a new state of type {@link EIMStatus}, normal states are available, busy and away
	 * @return returns the old user status
	 * @throws EIMExceptionContainer the implementation decide if status is accessable.
	 */
	EIMStatus setUserStatus(UidUser uidUser, EIMStatus status) throws EIMExceptionContainer;

	/**
	 * sets the details of an user.
	 *
	 * @param uidUser user eimid
	 * @param details user details
	 * @param countryId  country id
	 * @throws EIMExceptionContainer the implementation decide if details is accessable to change.
	 * @see com.zalrelix.eim.model.EIMDetailsUser
	 */
	void setUserDetails(UidUser uidUser, EIMDetailsUser details, int countryId) throws EIMExceptionContainer;

	/**
	 * sets a picture from a user
	 *
	 * @param uidUser user eim id
	 * @param picture the new picture
	 * @throws EIMExceptionContainer the implementation decide if picture is accessable.
	 * @see com.zalrelix.eim.model.EIMDetailsUser
	 */
	void setUserPicture(UidUser uidUser, EIMPictureAttributes picture) throws EIMExceptionContainer;

	/**
	 * move a user to a group of the given contact list.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param uidUser user eim id
	 * @param group   group id
	 * @throws EIMExceptionContainer Exception occurs, when the user is not in the list, or if the group is not in the list, or the
	 *                      user is in done list.
	 */
	void moveUser(ContactListType contactListType, UidUser uidUser, UidGroup group) throws EIMExceptionContainer;

	/**
	 * Add a user in the the other group of the same contact list.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param uidUser         user eim id
	 * @param group           the member of the given member has to be in the allow or deny contact list
	 * @throws EIMExceptionContainer if the user has a pending status.
	 */
	void addUserToGroup(ContactListType contactListType, UidUser uidUser, UidGroup group) throws EIMExceptionContainer;

	/**
	 * add a new group to the given list.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param group    group id
	 * @throws EIMExceptionContainer
	 */
	void addGroup(ContactListType contactListType, UidGroup group) throws EIMExceptionContainer;

	/**
	 * remove a group from a list.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param group    group id
	 * @throws EIMExceptionContainer
	 */
	void removeGroup(ContactListType contactListType, UidGroup group) throws EIMExceptionContainer;

	/**
	 * rename a group with the new name.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param group    current group id
	 * @param newGroup another group id
	 * @throws EIMExceptionContainer
	 */
	void renameGroup(ContactListType contactListType, UidGroup group, UidGroup newGroup) throws EIMExceptionContainer;

	/**
	 * creates a new Group object with the help of the handler.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param display  group display name
	 * @return a new Group object with the help of the handler
	 * @throws EIMExceptionContainer
	 */
	UidGroup createGroup(ContactListType contactListType, String display) throws EIMExceptionContainer;

	/**
	 * gets the group from the given list, which corresponds the with name or id.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param name     name of the group or id
	 * @return returns the group from the given list or null.
	 * @throws EIMExceptionContainer
	 */
	UidGroup findGroup(ContactListType contactListType, String name) throws EIMExceptionContainer;

	/**
	 * returns the size of the groups from the given list.
	 *
	 *
	 * @param contactListType type of contact list
	 * @return returns the size of the groups from the given list.
	 */
	int getGroupSize(ContactListType contactListType);

	/**
	 * Return the index of the user inside a contact list. Only users living in contact lists
	 * are indexed.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param uidUser the user eim id
	 * @return the index in the list.
	 * @throws EIMExceptionContainer if user is not living in contact list
	 */
	int getUserIndex(ContactListType contactListType, UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * returns a list of {@link UidUser} from the group, which represents the list as set of pairs.
	 *
	 *
	 * @param contactListType type of contact list
	 * @return list of {@link UidUser}
	 */
	Set getGroupUsers(ContactListType contactListType);

	/**
	 * Get the groups, to which the user is member.
	 *
	 *
	 * @param contactListType type of contact list, must be allow or deny
	 * @param uidUser         unique user id
	 * @return set of the groups in which the given user is listed. The set consists group of type
	 *         {@link UidGroup}.
	 * @throws EIMExceptionContainer will be thrown if the given contact list is nor the allow or deny list.
	 */
	Set getMembers(ContactListType contactListType, UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * resolve the eimid from the given alias. The method may affect network performance.
	 *
	 * @param uidUser the unique identifier of the user
	 * @return the eim id of the given nalias or null.
	 * @throws EIMExceptionContainer exception occurs, when an error occurs
	 */
	UidUser resolveUid(UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * Looks up a user id with the help of the given lookup object.
	 *
	 * @param identifier String which represents the field of the look up.
	 * @param lookup     interface which representing a object which is able to look up a user id
	 * @return the user id found
	 * @throws EIMExceptionContainer is thrown when a error occurs.
	 */
	UidUser lookupUser(String identifier, Object lookup) throws EIMExceptionContainer;

	/**
	 * returns the user by a given eim id.
	 *
	 * @param uidUser unique user id
	 * @return the user by a given id
	 * @throws EIMExceptionContainer exception occurs, when an error occurs
	 */
	EIMUser getUser(UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * returns the details of an given user.
	 *
	 * @param uidUser user -ID of which the details are needed, can also be the own user-ID.
	 * @return the EIMDetailsUser object or null.
	 * @throws EIMExceptionContainer if error occurrs.
	 */
	EIMDetailsUser getUserDetails(UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * Returns property of an user under the specified property the value will be registered with the specified key.
	 *
	 * @param uidUser the Id of the user under which the property-value has been registered under the specified key.
	 * @param key    a String key representing the property-value pair which essential is to be called out from the specified
	 *               user.
	 * @return the Object representation of the property-value registered under the specified key, or null.
	 * @throws EIMExceptionContainer if an Error occurrs.
	 */
	Object getUserProperty(UidUser uidUser, String key) throws EIMExceptionContainer;

	/**
	 * Returns the <code>EIMState</code> of the {@link UidUser} object, which corresponds with the given parameter.
	 *
	 * @param uidUser the id of the user which is needed the <code>EIMState</code> from
	 * @return returns null or the {@link EIMState}.
	 * @throws EIMExceptionContainer if an error occurrs
	 */
	EIMState getUserState(UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * Returns the name of the specified user which depend on the object the {@link UidUser} is implemented.
	 *
	 * @param uidUser the id representing the user
	 * @return returns the name of the alias under which it is registered to its providing messaging-service. The String
	 *         value given can for example be the most complex value under which the relating user will be identified.
	 * @throws EIMExceptionContainer if an error will occurr.
	 */
	String getUserName(UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * Gives the Date when the specified user has been last observed online. <br> E.g. if a user gets disconnected from the
	 * messaging-service this value will be set to the local time. Which makes it clear when the specified user has been seen
	 * online.
	 *
	 * @param uidUser the id representing a alias from the specified user
	 * @return the value of the last point in time when the specified user has last been online, or null.
	 * @throws EIMExceptionContainer if an Error occurrs.
	 */
	Date getLastOnline(UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * gives the last time when the state has been changed. The state represents the activity of the user.
	 *
	 * @param uidUser unique user id
	 * @return the time when the state has been changed, or null.
	 * @throws EIMExceptionContainer if error occurs.
	 */
	Date getLastStatusChange(UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * gives the last time when the state has been changed. The state represents the activity of the user.
	 *
	 * @param uidUser unique user id
	 * @return the time when the state has been changed, or null.
	 * @throws EIMExceptionContainer if error occurs.
	 */
	Date getLastActivity(UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * return true if the given user is online.
	 *
	 * @param uidUser unique user id
	 * @return true if the given user is online
	 * @throws EIMExceptionContainer if an error occurred.
	 */
	boolean isUserOnline(UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * gets the picture of the given user.
	 *
	 * @param uidUser unique user id
	 * @return the picture of the given id from cache or synchronzed with a server.
	 * @throws EIMExceptionContainer if an error occurred.
	 */
	EIMPictureAttributes getUserPicture(UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * returns the count of users in the given contact list.
	 *
	 *
	 * @param contactListType type of contact list
	 * @return returns the count of users in the given contact list.
	 */
	int getUserCount(ContactListType contactListType);

	/**
	 * returns the count of members.
	 *
	 *
	 * @return the count of members
	 */
	int getContactCount();

	/**
	 * returns the count of entries from a list, or -1 when the list does not ecxist
	 *
	 *
	 * @param contactListType type of contact list
	 * @param group    filters a group in the list
	 * @return the count of entries from a list
	 * @throws EIMExceptionContainer
	 *          exception occurrs, when an internal error occurs
	 */
	int getEntryCount(ContactListType contactListType, UidGroup group) throws EIMExceptionContainer;

	/**
	 * gets all members in the local cache.
	 *
	 * @return all members which are in the local cache.
	 */
	Set<UidUser> getAllUids();

	/**
	 * returns a set of entries from a list.
	 *
	 *
	 * @param contactListType type of contact list
	 * @return a set of entries from a list, whereas each entry is a pair.
	 */
	Set getEntries(ContactListType contactListType);

	/**
	 * returns a array of the users in the given list and group id.
	 *
	 *
	 * @param contactListType type of contact list
	 * @param group    filters the group id
	 * @return a array of the users in the given list and group id, whereas the array consistents of indivdual uids
	 *         {@link UidUser}.
	 * @throws NullPointerException if no contact list or group has not been selected.
	 * @throws EIMExceptionContainer
	 *                              exception occurs, when an internal error occurs
	 */
	Set getEntriesIn(ContactListType contactListType, UidGroup group) throws NullPointerException, EIMExceptionContainer;

	/**
	 * get a map from groups to users. Only a internal group type is allowed.
	 *
	 * @return a map, which represents the relation, COULD BE EMPTY WHEN NO GROUP IS AVAILABLE
	 */
	Map getGroupMap(ContactListType contactListType);

	/**
	 * returns a relation object, which represents the pairs in the given group and list. Only a internal group type is
	 * allowed.
	 *
	 * @return a relation object
	 */
	Relation getGroupInfo(ContactListType contactListType);
}
