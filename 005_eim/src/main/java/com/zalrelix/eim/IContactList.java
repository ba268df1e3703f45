package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionContainer;

import java.util.Enumeration;

/**
 * 持有联系人和分组的容器
 *
 */
public interface IContactList {

    /*
     * DenyAll, PermitAll, DenySome, PermitSome 便是这个含义
     * DENY_ALL, When a client is in Deny All state, no users can see this user.
     * PERMIT_ALL, When a client is in Permit All state, all users can see this user.
     * DENY_SOME, When a client is in Deny Some state, users in Main List can see this user.
     * PERMIT_SOME, When a client is in Permit Some state, only users in Permit List can see this user.
     */

    /**
     * 拒绝所有客户端可以查看到自己的状态。
     */

    int DENY_ALL = 0;
    /**
     * 允许所有客户端查看自己的状态。
     */

    int PERMIT_ALL = 1;

    /**
     * The values are not in the order of the block comment above: PERMIT_SOME is 2 and DENY_SOME
     * is 3. Always use the names.
     */
    int PERMIT_SOME = 2;

    /**
     * Permit modes (0 to 3) share numbers with the list types below (1 to 3). PERMIT_ALL and
     * CONTACT_LIST are both 1, so an int alone does not say which one is meant.
     */
    int DENY_SOME = 3;

    /**
     * 联系人列表
     */

    int CONTACT_LIST = 1;

    /**
     * 允许列表
     *
     */

    int PERMIT_LIST = 2;

    /**
     * 拒绝列表
     */

    int DENY_LIST = 3;

    /**
     * @return 当前列表的种类：CONTACT_LIST（=1）、PERMIT_LIST（=2）或 DENY_LIST（=3）
     */

    int getListType();

    /**
     * @return The group number in the whole main contact list
     */

    int getGroupCount();

    /**
     * Get all group names.
     * 取得所有属于列表的群组名称
     */

    Enumeration<String> getGroups();

    /**
     * 获取某个contact身处在多少个分组列表
     *
     * @param identName the logon name of the contact
     * @return the sum of groups
     * @exception NullPointerException if identName is null
     * @exception IllegalArgumentException if identName is invalid
     */

    int getGroupCountForContact(final String identName) throws NullPointerException, IllegalArgumentException, EIMExceptionContainer;

    /**
     * 获取指定账户名所在联系人列表里所有分组
     *
     * @param identName the logon name of the contact
     * @return all group names include the contact
     * @exception NullPointerException if identName is null
     * @exception IllegalArgumentException if identName is invalid
     */

    Enumeration<String> getAllGroupsForContact(final String identName)  throws NullPointerException, IllegalArgumentException, EIMExceptionContainer;

    /**
     * 获取指定联系人所在分组的列表 
     *
     * @param contact the contact
     * @return all group names include the contact
     * @exception NullPointerException if contact is null
     */
    
    Enumeration<String> getAllGroupsForContact(final IContact contact)
        throws NullPointerException, EIMExceptionContainer;

    /**
     * 获取指定列表的人数
     *
     * @return the contact number in the main contact list
     */
    
    int getContactCount();

    /**
     * 获取现有的联系人列表
     *
     * @return the Array of contacts.
     */
    
    IContact[] getContacts();

    /**
     * 获取当前分组的会员人数
     *
     * @param group a group name
     * @return the sum of group contacts
     * @exception NullPointerException if group is null
     * @exception IllegalArgumentException if group is invalid
     */

    int getGroupContactCount(final String group)
        throws NullPointerException, IllegalArgumentException, EIMExceptionContainer;

    /**
     * 获取某一组下所有的联系人名称，不是niceName和alias
     *
     * @param group a group name
     * @return a enumeration contains several User Names
     * @exception NullPointerException if group is null
     * @exception IllegalArgumentException if group is invalid
     */

    Enumeration<String> getContactsInGroup(final String group)
        throws NullPointerException, IllegalArgumentException, EIMExceptionContainer;

    /**
     * 获取指定分组的某一个会员
     *
     * @param identName a identName in the group.
     * @param group a group name
     * @return a contact in the group.
     * @exception NullPointerException if identName or group is null
     * @exception IllegalArgumentException if identName or group is invalid
     */

    IContact getContactInGroup(final String identName, final String group) throws NullPointerException, IllegalArgumentException, EIMExceptionContainer;

    /**
     * 判断指定分组是否设置为默认分组
     *
     * @param group a group name
     * @exception NullPointerException if group is null
     */

    boolean isGroupDefault(final String group) throws NullPointerException;
}
