package com.zalrelix.eim.model;

import com.zalrelix.eim.model.exception.EIMExceptionPermission;

/**
 * Checks the permission level for the user identified by a {@link UidUser}.
 */
public interface ContactPermission
{
	/**
	 * These are plain int constants rising from none to admin. checkPermission expects one of
	 * these four values.
	 */
	int LEVEL_NONE = 0, LEVEL_READ = 1, LEVEL_WRITE = 2, LEVEL_ADMIN = 3;

	/**
	 * Checks that the user has the given permission level.
	 * @param level one of LEVEL_NONE, LEVEL_READ, LEVEL_WRITE, LEVEL_ADMIN.
	 * @param uidUser the user to check.
	 * @throws  EIMExceptionPermission if the user does not have the requested level.
	 */
	void checkPermission(final int level, final UidUser uidUser) throws EIMExceptionPermission;
}
