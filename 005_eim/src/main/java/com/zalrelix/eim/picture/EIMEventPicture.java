package com.zalrelix.eim.picture;

import com.zalrelix.commonutil.dev.DbgEx;

/**
 * Base object that represents EIM event related to a picture.
 */
public abstract class EIMEventPicture {

	/** Source user uid of the picture */
	private final String uidUser;

	/** If picture is for owner */
	private final boolean owner;


	/** Creates the object */
	protected EIMEventPicture(final String userIn, final boolean owner) throws NullPointerException {
		// The user uid is required. The owner flag tells an owner picture from a contact picture.
		if (null == userIn) {
			throw new NullPointerException("uidUser");
		}
		this.uidUser = userIn;
		this.owner = owner;
	}

	/** Gets source user uid */
	public String getUidUser() {
		return uidUser;
	}

	/** Returns is for owner */
	public boolean isOwner() {
		return owner;
	}

	@Override
	public String toString() {
		return DbgEx.toString(this, 1) + " user='" + uidUser + '\'' + (owner ? " [Owner]" : "");
	}
}
