package com.zalrelix.eim.account;

import java.util.regex.Pattern;

/**
 * Key of a user id given as an e-mail address, such as "name@domain.com".
 */
public class EIMKeyAccountUserId
	extends EIMKeyAccountString
{
	/** Local part and domain of an address; the domain has at least two labels. */
	private static final Pattern ADDRESS_PATTERN =
		Pattern.compile("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");

	/** The shortest address has the form "a@b.cc" and the longest allowed by RFC 5321. */
	private static final int LENGTH_MIN = 6;
	private static final int LENGTH_MAX = 254;

	//--------------------------------------------------------------------------

	/**
	 * An address given as e-mail of the account.
	 */
	public EIMKeyAccountUserId(int flags)
	{
		this(Uid.Email, flags);
	}

	public EIMKeyAccountUserId(Uid uid, int flags)
	{
		super(uid, flags, LENGTH_MIN, LENGTH_MAX, ADDRESS_PATTERN);
	}

	//--------------------------------------------------------------------------

	@Override
	protected void toStringEx(StringBuilder sb)
	{
		sb.append("{e-mail address}");
	}
}
