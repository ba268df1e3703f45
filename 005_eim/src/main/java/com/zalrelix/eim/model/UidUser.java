package com.zalrelix.eim.model;

/**
 * Uid of a user.
 */
public class UidUser extends CaseInsensitiveIdentify<UidUser>
{
	/**
	 * Constructs an instance with the given properties.
	 * @param name the name of the user.
	 */
	protected UidUser(final String name)
	{
		super(name);
	}

	/**
	 * This is always true, so every user uid is marked case-insensitive.
	 */
	@Override
	public boolean isCaseInsensitive()
	{
		return true;
	}
}
