package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.exception.InvalidDetailException;

import java.util.Map;

/**
 * 修改会员属性的接口
 *
 */
public interface IEIMPropChange {

	/*
	 * 用于指定操作是SET还是UPDATE的模式
	 */

	int OPER_SET = 1;

	/**
	 * The operation argument takes only these two values, 1 for set and 2 for update. This
	 * interface declares no other mode.
	 */
	int OPER_UPDATE = 2;

	/**
	 * Change Client's Properties.
	 *
	 * @param props - new properties map.
	 * @param operation - 操作的状况  OPER_SET 设定模式  OPER_UPDATE 更新模式
	 * @return true if the operation is successful.
	 * @throws NullPointerException if the properties map is null.
	 * @throws EIMExceptionNet some net error.
	 * @throws InvalidDetailException to signify that the set of changes contains invalid details.
	 *
	 */

	boolean changePropertiesOwner(final Map<String, String> props, final int operation)
	throws NullPointerException, EIMExceptionNet, InvalidDetailException;

	/**
	 * Change Contact's Properties.
	 *
	 * @param userId the contact who needs to change its properties.
	 * @param props - new properties map.
	 * @param operation - 操作的状况  OPER_SET 设定模式  OPER_UPDATE 更新模式
	 * @return true if the operation is successful.
	 * @throws NullPointerException if the properties map or the user is null.
	 * @throws IllegalArgumentException if the user is invalid.
	 * @throws EIMExceptionContainer if the user cannot be found.
	 * @throws EIMExceptionNet some net error.
	 * @throws InvalidDetailException to signify that the set of changes contains invalid details.
	 *
	 */


	boolean changePropertiesUser(final String userId, final Map<String, String> props, final int operation)
	throws NullPointerException, IllegalArgumentException, EIMExceptionNet, EIMExceptionContainer, InvalidDetailException;
}
