/*
 * Describes an instant message through its type code, sender, recipient, text, timestamp, reason
 * and system flag, and lists the reasons that may come with a notice. The int constants are
 * implicitly public, static and final, like all interface fields, so they are compile-time values
 * that callers can use directly in a switch over getType(). The codes are not contiguous: 3, 4, 8,
 * 9 and the values from 13 to 19 and 21 to 97 are not assigned here. The nested Reason enum pairs
 * each constant with a string key, returned by getUid(), and an English description, returned by
 * toString().
 */
package com.zalrelix.eim;

import java.util.Date;

/**
 * qnext message interface.
 */
public interface IMessage {

	/** EIM instant message. */
	int IM = 0;

	/** EIM offline message. */
	int IM_OFFLINE = 1;

	/** EIM autoresponse message. */
	int AUTO_RESPONSE = 2;

	/** EIM ack authorisation request message. */
	int AUTH_ACCEPT = 5;

	/** EIM decline authorisation request message. */
	int AUTH_DECLINE = 6;

	/** EIM authorisation request message. */
	int AUTH_REQUEST = 7;

	/** EIM typing on message. */
	int TYPING = 10;

	/** EIM typing off message. */
	int TYPING_OFF = 11;

	/** EIM nudge message. */
	int NUDGE = 12;

	/** EIM custom away message. */
	int CUSTOM_AWAY = 20;

	/** EIM warning message. */
	int WARNING = 98;

	/** EIM error message. */
	int ERROR = 99;

	/**
	 * Unique id identifying the type of the message.
	 *
	 * @return the type id
	 */
	int getType();

	/**
	 * Return the message sender.
	 *
	 * @return the message sender
	 */
	String getSender();

	/**
	 * Return the message recipient.
	 *
	 * @return the message recipient
	 */
	String getRecipient();

	/**
	 * Get text message.
	 *
	 * @return the content of the message
	 */
	String getMessage();

	/**
	 * Return the time stamp of the message.
	 *
	 * @return the time stamp of the message
	 */
	Date getTimeStamp();

	/**
	 * Return the reason of the received notice (error, ack authentication
	 * declined)
	 *
	 * @return the reason
	 */
	Reason getReason();

	/**
	 * Check if the message is a system message.
	 *
	 * @return true if the message is a system message , otherwise false
	 */
	boolean isSystem();

	/**
	 * Collection of EIM reasons.
	 */
	public enum Reason {

		/**
		 * Login failures. The name prefix groups the constants only for the reader; the code never
		 * checks it.
		 */
		LOGIN_USERNAME("EIM_REASON_LOGIN_ERR_USERNAME", "Unknown user name"),
		LOGIN_PASSWORD("EIM_REASON_LOGIN_ERR_PASSWORD", "Invalid user name or password"),
		LOGIN_LOCKED("EIM_REASON_LOGIN_ERR_LOCKED", "User name is locked"),
		LOGIN_ALREADY("EIM_REASON_LOGIN_ERR_ALREADY", "User name login is dublicated"),
		LOGIN_TEMP_UNAVAILABLE("EIM_REASON_LOGIN_ERR_TEMP_UNAVAILABLE", "Service is temporally unavailable"),
		LOGIN_CONNECTING_TOO_MUCH("EIM_REASON_LOGIN_ERR_CONNECTING_TOO_MUCH", "User connecting too much"),
		LOGIN_CONNECTING_TOO_MUCH_IP("EIM_REASON_LOGIN_ERR_CONNECTING_TOO_MUCH_IP", "Same IP connecting too much"),
		LOGIN_CLIENT_TOO_OLD("EIM_REASON_LOGIN_ERR_CLIENT_TOO_OLD", "User connecting with too old client"),
		/**
		 * This key reads LOGGED_IN rather than LOGIN_ERR, so code that matches keys by a common
		 * prefix must not rely on the constant name.
		 */
		LOGIN_ELSWHERE("EIM_REASON_LOGGED_IN_ELSWHERE", "Someone logged in elsewhere"),
		LOGIN_DOMAIN_NAME_MISSING("EIM_REASON_LOGIN_DOMAIN_NAME_MISSING", "Domain name missing"),
		LOGIN_BAD_TICKET("EIM_REASON_LOGIN_BAD_TICKET", "Bad ticket"),
		LOGIN_CAPTCHA_REQUIRED("EIM_REASON_LOGIN_CAPTCHA_REQUIRED", "Image verification (captcha) is required. Try to login with a web browser"),

		/**
		 * Connection and server-side failures.
		 */
		CONN_SWITCHBOARD_FAILED("EIM_REASON_SWITCHBOARD_FAILED", "Switchboard failed"),
		CONN_NOT_LOGGED_IN("EIM_REASON_NOT_LOGGED_IN", "Not logged in"),
		CONN_INTERNAL_SERVER_ERROR("EIM_REASON_CONN_INTERNAL_SERVER_ERROR", "Internal server error"),
		CONN_DATABASE_SERVER_ERROR("EIM_REASON_CONN_DATABASE_SERVER_ERROR", "Database server error"),
		CONN_FILE_OPERATION_FAILED("EIM_REASON_CONN_FILE_OPERATION_FAILED", "File operation failed"),
		CONN_MEMORY_ALLOCATION_FAILED("EIM_REASON_CONN_MEMORY_ALLOCATION_FAILED", "Memory allocation failed"),
		CONN_SERVER_IS_BUSY("EIM_REASON_CONN_SERVER_IS_BUSY", "Server is busy"),
		CONN_NAMESERVER_IS_DOWN("EIM_REASON_CONN_NAMESERVER_IS_DOWN", "Nameserver is down"),
		CONN_DATABASE_CONNECTION_FAILED("EIM_REASON_CONN_DATABASE_CONNECTION_FAILED", "Database connection failed"),
		CONN_SERVER_IS_GOING_DOWN("EIM_REASON_CONN_SERVER_IS_GOING_DOWN", "Server is going down"),
		CONN_SERVER_UNAVAILABLE("EIM_REASON_CONN_SERVER_UNAVAILABLE", "Server unavailable"),
		CONN_COULD_NOT_CREATE_CONNECTION("EIM_REASON_CONN_COULD_NOT_CREATE_CONNECTION", "Could not create connection"),
		CONN_WRITE_IS_BLOCKING("EIM_REASON_CONN_WRITE_IS_BLOCKING", "Write is blocking"),
		CONN_SESSION_IS_OVERLOADED("EIM_REASON_CONN_SESSION_IS_OVERLOADED", "Session is overloaded"),
		CONN_TOO_MANY_SESSIONS("EIM_REASON_CONN_TOO_MANY_SESSIONS", "Too many sessions"),
		CONN_BAD_FRIEND_FILE("EIM_REASON_CONN_BAD_FRIEND_FILE", "Bad friend file"),

		/**
		 * Protocol-level failures reported while exchanging commands.
		 */
		PROTOCOL_INVALID_SYNTAX("EIM_REASON_PROTOCOL_INVALID_SYNTAX", "Invalid syntax"),
		PROTOCOL_INVALID_PARAMETER("EIM_REASON_PROTOCOL_INVALID_PARAMETER", "Invalid parameter"),
		PROTOCOL_ALREADY_IN_MODE("EIM_REASON_PROTOCOL_ALREADY_IN_MODE", "Already in mode"),
		PROTOCOL_REQUIRED_FIELD_MISSING("EIM_REASON_PROTOCOL_REQUIRED_FIELD_MISSING", "Required field missing"),
		PROTOCOL_COMMAND_DISABLED("EIM_REASON_PROTOCOL_COMMAND_DISABLED", "Command disabled"),
		PROTOCOL_CHALLENGE_RESPONSE_FAILED("EIM_REASON_PROTOCOL_CHALLENGE_RESPONSE_FAILED", "Challenge response failed"),
		PROTOCOL_CALLING_TOO_RAPIDLY("EIM_REASON_PROTOCOL_CALLING_TOO_RAPIDLY", "Calling too rapidly"),
		PROTOCOL_CHANGING_TOO_RAPIDLY("EIM_REASON_PROTOCOL_CHANGING_TOO_RAPIDLY", "Changing too rapidly"),
		PROTOCOL_NOT_ALLOWED_WHEN_HIDING("EIM_REASON_PROTOCOL_NOT_ALLOWED_WHEN_HIDING", "Not allowed when hiding"),
		PROTOCOL_KIDS_PASSPORT_WITHOUT_PARENTAL_CONSENT("EIM_REASON_PROTOCOL_KIDS_PASSPORT_WITHOUT_PARENTAL_CONSENT", "Kids Passport without parental consent"),
		PROTOCOL_PASSPORT_ACCOUNT_NOT_YET_VERIFIED("EIM_REASON_PROTOCOL_PASSPORT_ACCOUNT_NOT_YET_VERIFIED", "Passport account not yet verified"),

		/**
		 * Contact-list failures from user and group operations.
		 */
		CL_INVALID_USER("EIM_REASON_CL_INVALID_USER", "Invalid user"),
		CL_NICKNAME_CHANGE_ILLEGAL("EIM_REASON_CL_NICKNAME_CHANGE_ILLEGAL", "Nickname change illegal"),
		CL_USER_LIST_FULL("EIM_REASON_CL_USER_LIST_FULL", "User list full"),
		CL_USER_ALREADY_OR_NOT_IN_GROUP("EIM_REASON_CL_USER_ALREADY_OR_NOT_IN_GROUP", "User already or not in group"),
		CL_USER_ALREADY_ON_LIST("EIM_REASON_CL_USER_ALREADY_ON_LIST", "User already on list"),
		CL_USER_NOT_ON_LIST("EIM_REASON_CL_USER_NOT_ON_LIST", "User not on list"),
		CL_USER_NOT_ONLINE("EIM_REASON_CL_USER_NOT_ONLINE", "User not on-line"),
		CL_USER_IS_IN_THE_OPPOSITE_LIST("EIM_REASON_CL_USER_IS_IN_THE_OPPOSITE_LIST", "User is in the opposite list"),
		CL_GROUP_ALREADY_ON_LIST("EIM_REASON_CL_GROUP_ALREADY_ON_LIST", "Group already on list"),
		CL_TOO_MANY_GROUPS("EIM_REASON_CL_TOO_MANY_GROUPS", "Too many groups"),
		CL_INVALID_GROUP("EIM_REASON_CL_INVALID_GROUP", "Invalid group"),
		CL_USER_NOT_IN_GROUP("EIM_REASON_CL_USER_NOT_IN_GROUP", "User not in group"),
		CL_GROUP_NOT_EMPTY("EIM_REASON_CL_GROUP_NOT_EMPTY", "Group not empty"),
		CL_GROUP_NAME_TOO_LONG("EIM_REASON_CL_GROUP_NAME_TOO_LONG", "Group name too long"),
		CL_CANNOT_REMOVE_GROUP_ZERO("EIM_REASON_CL_CANNOT_REMOVE_GROUP_ZERO", "Cannot remove group zero"),
		CL_CONTACT_LIST_ERROR("EIM_REASON_CL_CONTACT_LIST_ERROR", "Contact list error"),
		CL_NOT_ACCEPTING_NEW_USER("EIM_REASON_CL_NOT_ACCEPTING_NEW_USER", "Not accepting new user"),
		CL_CANNOT_DENY_BECAUSE_IN_MAIN("EIM_REASON_CL_CANNOT_DENY_BECAUSE_IN_MAIN", "Cannot add user in deny list, because he exists in main list"),

		/**
		 * Failures with no group of their own, plus the UNKNOWN fallback.
		 */
		PIC_CANNOT_UPLOAD("EIM_REASON_PIC_CANNOT_UPLOAD", "Cannot set owner picture"),
		MESSAGE_CANNOT_SEND("EIM_REASON_MESSAGE_CANNOT_SEND", "Cannot send message"),
		UNKNOWN("EIM_REASON_UNKNOWN", "Unknown reason"),
		/**
		 * Not every key starts with EIM_REASON_. This one starts with LOGIN_ERR_, so code that
		 * parses the prefix of getUid() has to allow for it.
		 */
		SETTING_SECURITY_CONNECTION("LOGIN_ERR_ERROR_SETTING_SECURITY_CONNECTION", "Error setting Security Connection"),
		/**
		 * The semicolon ends the constant list, and Java requires it before the fields and
		 * constructor can follow. Inserting a constant anywhere but the end changes ordinal() for
		 * every later constant, and with it the compareTo order and the iteration order of EnumSet
		 * and EnumMap.
		 */
		PIC_TO_QUICKLY("EIM_REASON_PIC_TO_QUICKLY", "Trying too quickly to change avatar");

		/**
		 * Holds the key string. It is final and assigned once in the constructor, so every
		 * constant keeps the same key for the life of the JVM.
		 */
		private final String uid;
		/**
		 * Holds the human-readable English text that toString() returns.
		 */
		private final String message;

		/**
		 * An enum constructor is implicitly private, so it runs only once for each constant listed
		 * above, when the class is initialised.
		 */
		Reason(String uid, String message) {

			this.uid = uid;
			this.message = message;
		}

		/**
		 * Because of this override, string concatenation and logging show the description rather
		 * than the constant name. Reason.valueOf(LOGIN_LOCKED.toString()) therefore throws
		 * IllegalArgumentException, and name() must be used to get "LOGIN_LOCKED" back.
		 */
		@Override
		public String toString() {

			// For LOGIN_PASSWORD this returns "Invalid user name or password".
			return message;
		}

		/**
		 * Returns the key given as the first constructor argument. For example,
		 * CL_TOO_MANY_GROUPS.getUid() yields "EIM_REASON_CL_TOO_MANY_GROUPS", which differs from
		 * name().
		 */
		public String getUid() {

			return uid;
		}
	}
}
