/*
 * Declares how identifiers and users are made and checked: uids for users, groups and conferences,
 * EIMUser instances, a default group and a system-user string. The TYPE_STR_ codes tell
 * validateString which kind of string it checks, and an invalid value raises
 * IllegalArgumentException.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.picture.EIMPictureAttributes;

public interface IEIMFactoryObject {
	public static final int TYPE_STR_USERNAME = 1;
	public static final int TYPE_STR_NICKNAME = 2;
	public static final int TYPE_STR_GROUP = 3;
	public static final int TYPE_STR_CONFERENCE = 4;
	public static final int TYPE_STR_GROUP_ALT = 5;
	
	// Options
	
	boolean hasGroupNameAlt();
	
	// Validation
	
	void validateString(String value, int type) throws IllegalArgumentException;

	// Uid creation

	UidUser createUidUser(String username);

	UidGroup createUidGroup(String group);
	UidGroup createUidGroup(String group, String groupNameAlt);

	ConferenceUid createUidConference(String conferenceName);
	ConferenceUid createUidConference();
	
	// User creation
	
	EIMUser createUser(UidUser uid);
	EIMUser createUser(UidUser uid, EIMDetailsUser details);
	/**
	 * Takes details, picture attributes and status together, matching EIMUser's four-argument
	 * constructor.
	 */
	EIMUser createUser(UidUser uid, EIMDetailsUser details, EIMPictureAttributes pictureAttr, EIMStatus status);

	// Default objects creation
	
	UidGroup getDefaultUidGroup();
	String createSystemUser();
}
