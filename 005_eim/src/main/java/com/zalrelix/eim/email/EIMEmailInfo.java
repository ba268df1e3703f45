package com.zalrelix.eim.email;

/**
 * Immutable. All strings are trimmed and never null, and the sender address is never empty.
 */
public final class EIMEmailInfo
{
	private final String addressSender;
	private final String nameSender;
	private final String subject;

	//-- this may be empty
	private final String folder;

	//-- this could be 0 (or any subset of the following flags)
	private final int flags;

	//-- a new email is always also an unread email
	public static final int PROP_NEW = 1;
	/**
	 * Bit values, so both can be set in one int: PROP_NEW | PROP_UNREAD is 3.
	 */
	public static final int PROP_UNREAD = 2;

	public EIMEmailInfo(
		final String addressSender,
		final String nameSender,
		final String subject,
		final String folder)
		throws IllegalArgumentException
	{
		this(addressSender, nameSender, subject, folder, 0);
	}

	public EIMEmailInfo(
		final String addressSender,
		final String nameSender,
		final String subject,
		final String folder,
		final int flags)
		throws IllegalArgumentException
	{
		this.addressSender = trimOrEmpty(addressSender);

		// Checked after trimming, so a null or whitespace-only address is rejected.
		if (this.addressSender.length() <= 0)
		{
			throw (new IllegalArgumentException("Invalid sender address"));
		}

		this.nameSender = trimOrEmpty(nameSender);
		this.subject = trimOrEmpty(subject);
		this.folder = trimOrEmpty(folder);
		this.flags = normalizeFlags(flags);
	}

	/**
	* Returns the network service's uid of the sender account's address.
	*/
	public String getAddressSender()
	{
		return (addressSender);
	}

	public String getNameSender()
	{
		return (nameSender);
	}

	public String getSubject()
	{
		return (subject);
	}

	public String getFolder()
	{
		// Could be an empty string
		return (folder);
	}

	public boolean isNew()
	{
		return (hasFlag(PROP_NEW));
	}

	public boolean isUnread()
	{
		return (hasFlag(PROP_UNREAD));
	}

	private final boolean hasFlag(final int p)
	{
		return (0 != (flags & p));
	}

	public String toString()
	{
		// The folder part is appended only when the folder is non-empty.
		return (
			"from '"
				+ nameSender
				+ "' ["
				+ addressSender
				+ "] '"
				+ subject
				+ "'"
				+ (folder.length() > 0 ? (" in '" + folder + '\'') : ""));
	}

	private static final String trimOrEmpty(final String str)
	{
		return (null != str ? str.trim() : "");
	}

	/**
	 * Example: 1 becomes 3, while 0 and 2 pass unchanged. Any other bits are kept as given, and
	 * isNew() always implies isUnread().
	 */
	private static final int normalizeFlags(final int flags)
	{
		//-- any new email is an unread email
		return (0 != (flags & PROP_NEW) ? (flags | PROP_UNREAD) : flags);
	}
}

//EOF
