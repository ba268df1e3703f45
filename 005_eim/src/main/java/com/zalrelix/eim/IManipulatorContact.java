package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMException;

/**
 * 处理联系人列表的接口规范
 *
 */
public interface IManipulatorContact {

    /**
     * The list type this manipulator works on. IClient.getManipulatorContact takes a list type to
     * choose the manipulator, and all add, copy, move and remove calls below apply to that list.
     */
    int getListType();

	/**
	 * 添加新联系人
	 *
	 * @param group the group the user belongs to when it is added.
	 * @param userId the user's id name to add.
	 * @param userNickName the user's public name to add.
	 * @return true if the operation is successful.
	 * @exception NullPointerException if an argument is null
	 * @exception IllegalArgumentException if an argument is invalid
	 * @throws IllegalStateException if the list cannot be manipulated.
	 * @throws EIMException if some logic or net error happened.
	 */

	boolean addContactToList(final String group, final String userId, final String userNickName)
			throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMException;

	/**
	 * Add new contact with a password.
	 * @param grouplName the group the contact belongs to.
	 * @param conversationName conversationName in the server;
	 * @param conversationNickName nickname of the conversation.
	 * @param password the password.
	 * @return true if adding success.
	 * @exception NullPointerException if an argument is null
	 * @exception IllegalArgumentException if an argument is invalid
	 * @throws IllegalStateException if the list cannot be manipulated.
	 * @throws EIMException if some logic or net error happened.
	 */

	boolean addContactToList(final String grouplName, final String conversationName, final String conversationNickName, final String password)
			throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMException;

    /**
     * Copy a user to a new group.The user will be in both old group and new groups after operation.
     *
     * @param identName the user's idName
     * @param group the new group for adding
     * @return true if the operation is successful.
     * @throws IllegalStateException if the list cannot be manipulated.
     * @throws EIMException if some logic or net error happened.
     */

    boolean copyContact(final String identName, final String group)
            throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMException;

    /**
     * Move a user from old group to a new group.
     * <p>
     * The user will be removed from the old group and added to the new group.
     * @param identName identName the user's idName
     * @param oldGroup the old group must contain the contact.
     * @param newGroup the new group for adding
     * @return true if the operation is successful.
     * @throws IllegalStateException if the list cannot be manipulated.
     * @throws EIMException if some logic or net error happened.
     */

    boolean moveContact(final String identName, final String oldGroup, final String newGroup)
            throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMException;

    /**
     * Remove a user from the current group.
     * @param identName the user's id
     * @param group the group  the user belongs to
     * @return true if the operation is successful.
     * @throws IllegalStateException if the list cannot be manipulated.
     * @throws EIMException if some logic or net error happened.
     */
    boolean removeContact(final String identName, final String group)
            throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMException;

    /**
     * Add a group to the main contact list.
     *
     * @param group the new group name
     * @return true if the operation is successful.
     * @throws IllegalStateException if the list cannot be manipulated.
     * @throws EIMException if some logic or net error happened.
     */

    boolean addGroup(final String group)
            throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMException;

    /**
     * Remove a group from the main contact list.
     *
     * @param group the group to remove
     * @return true if the operation is successful.
     * @throws IllegalStateException if the list cannot be manipulated.
     * @throws EIMException if some logic or net error happened.
     */

    boolean removeGroup(final String group)
        throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMException;

    /**
     * Rename a group in the main contact list.
     *
     * @param oldName the old name of the group;
     * @param newName the new name of the group;
     * @return true if the operation is successful.
     * @throws IllegalStateException if the list cannot be manipulated.
     * @throws EIMException if some logic or net error happened.
     */

    boolean renameGroup(final String oldName, final String newName)
        throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMException;
}
