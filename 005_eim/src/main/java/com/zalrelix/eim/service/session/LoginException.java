/*
 * Builds a login failure exception whose message is formed from the error code, optional details
 * and optional user, and keeps the code for later reading through getErrorCode.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.eim.model.exception.EIMException;

public final class LoginException extends EIMException {

	public LoginException(int code, String details, UserUid uid) {
		this(code, details, uid, null);
	}

	public LoginException(int code, String details, UserUid uidFailed,
			Throwable cause) {
		super(buildMessage(code, details, uidFailed), cause);
		this.errorCode = code;
	}

	public final int getErrorCode() {
		return errorCode;
	}

	static final int errorCode1235 = 1235;
	static final int errorCode1212 = 1212;
	static final int errorCode1213 = 1213;
	static final int errorCode1214 = 1214;

	/**
	 * Picks a text by code, then appends the code, the quoted details and the user, leaving out
	 * each null part. For example, 103 with details "bad" and no user gives "Invalid user name or
	 * password [103]: 'bad'". Codes 2 and 105 give the same text, and any unlisted code gives the
	 * generic text. Code 100 throws IllegalStateException, so no exception can be built for it.
	 */
	private static final String buildMessage(int code, String details,
			UserUid uid) {
		// The initial capacity is only a size hint, 128 when details will be appended and 32
		// otherwise.
		final StringBuilder buffer = new StringBuilder((null != details) ? 128
				: 32);
		switch (code) {
		case 2:
			buffer.append("User name login is duplicated");
			break;
		case 100:
			throw new IllegalStateException("Login was successful");
		case 102:
			buffer.append("Unknown user name");
			break;
		case 103:
			buffer.append("Invalid user name or password");
			break;
		case 104:
			buffer.append("User name is locked");
			break;
		case 105:
			buffer.append("User name login is duplicated");
			break;
		default:
			buffer.append("Unknown error on login");
			break;
		}

		buffer.append(" [").append(code).append(']');

		if (null != details) {
			buffer.append(": '").append(details).append('\'');
		}

		if (null != uid) {
			buffer.append(" for user ").append(uid);
		}

		return buffer.toString();
	}

	private final int errorCode;
}
