package com.zalrelix.eim.model;

/**
 * Encapsulation of the client ("from") parameter.
 */
public class EIMClientIdent
{
	/**
	 * Equality and hashing use only uidFull. That string holds nameService, not uidService, so two
	 * idents with equal names but different uidService values compare equal.
	 */
	private final int uidService;
	private final String nameService;
	private final String server;
	private final String nameOwner;
	private final String prefix;
	private final String uidFull;

	/**
	 * Create an instance with known service type and name.
	 *
	 * @param prefix an optional prefix of the full uid
	 * @param uidService the service to which the client instance belongs
	 * @param nameService the name of the service, or null to look it up from the uid
	 * @param server an optional server name
	 * @param nameOwner the user name that identifies this account
	 */
	private EIMClientIdent(
		final String prefix,
		final int uidService,
		final String nameService,
		final String server,
		final String nameOwner)
	{
		// Owner must be non-null and non-empty. Unlike prefix and server, it is not normalized.
		if (null == nameOwner)
		{
			throw (new NullPointerException("nameOwner"));
		}
		if (nameOwner.length() <= 0)
		{
			throw (new IllegalArgumentException("empty nameOwner"));
		}

		this.uidService = uidService;
		if (null != nameService)
		{
			// If the (main) user passes in the name (i.e. "yahoo"
			// instead of a uid), use that name. Otherwise, find
			// the name from the uid.
			this.nameService = nameService;
		}
		else
		{
			// Reached only through the int constructor. The name constructor keeps the caller's
			// spelling of the name in uidFull.
			this.nameService = EIMFactoryClient.getNameService(uidService);
		}
		this.nameOwner = nameOwner;
		// Empty prefix and server are stored as null, so getPrefix and getServer return either
		// null or a non-empty string.
		this.prefix = null != prefix && (prefix.length() > 0) ? prefix : null;
		this.server = null != server && (server.length() > 0) ? server : null;
		// Example: prefix "p", service "yahoo", no server and owner "bob" give "p/yahoo/bob".
		// Server "s" with no prefix gives "yahoo/s/bob".
		final StringBuilder sb = new StringBuilder(64);
		if (null != this.prefix && (this.prefix.length() > 0))
		{
			sb.append(this.prefix).append('/');
		}
		sb.append(this.nameService).append('/');
		if (null != this.server && (this.server.length() > 0))
		{
			sb.append(this.server).append('/');
		}
		sb.append(this.nameOwner);
		this.uidFull = sb.toString();
	}

	/**
	 * Create an instance with known service type which must be valid.
	 *
	 * @param prefix an optional prefix of the full uid
	 * @param uidService the service to which the client instance belongs
	 * @param server an optional server name
	 * @param nameOwner the user name that identifies this account
	 */
	public EIMClientIdent(
		final String prefix,
		final int uidService,
		final String server,
		final String nameOwner)
		throws NullPointerException, IllegalArgumentException
	{
		this(prefix, uidService, null, server, nameOwner);
	}

	/**
	 * Create an instance with a known service name which must be valid.
	 *
	 * @param prefix an optional prefix of the full uid
	 * @param nameService the name of the service to which the client instance belongs
	 * @param server an optional server name
	 * @param nameOwner the user name that identifies this account
	 */
	public EIMClientIdent(
		final String prefix,
		final String nameService,
		final String server,
		final String nameOwner)
		throws NullPointerException
	{
		// uidService is looked up from the name before delegating, and the given name is then
		// stored unchanged.
		this(prefix, EIMFactoryClient.getUidServiceByName(nameService), nameService, server, nameOwner);
	}

	/**
	 * Get the name of the IM service.
	 *
	 * @return the name of the service
	 */
	public String getNameService()
	{
		return (nameService);
	}

	/**
	 * Get the name of the data server (if specified).
	 *
	 * @return the server name, or null
	 */
	public String getServer()
	{
		return (server);
	}

	/**
	 * Get the user name of the owner of the account.
	 *
	 * @return the owner name
	 */
	public String getNameOwner()
	{
		return (nameOwner);
	}

	/**
	 * Get the prefix (prepended string of the full uid).
	 *
	 * @return the prefix, or just a null
	 */
	public String getPrefix()
	{
		return (prefix);
	}

	/**
	 * Get the unique identifier of the IM service.
	 *
	 * @return the id of the service
	 */
	public int getUidService()
	{
		return uidService;
	}

	/**
	 * Get the unique identifier of the user, built as
	 * [prefix/]nameService/[server/]nameOwner.
	 *
	 * @return the id of the user
	 */
	public String getUidFull()
	{
		return (uidFull);
	}

	/*---------------------------------------------*
	*                CLASS OVERRIDES               *
	*----------------------------------------------*/

	/**
	 * Compares this object to another object.
	 *
	 * @param rhs the other object
	 */
	public boolean equals(final Object rhs)
	{
		// Requires the exact same class, so an EIMClientIdentAuth never equals a plain
		// EIMClientIdent with the same uidFull.
		if (this == rhs)
		{
			return (true);
		}
		if (rhs == null || getClass() != rhs.getClass())
		{
			return (false);
		}

		final EIMClientIdent rhsIdent = (EIMClientIdent)rhs;
		//-- the full uid includes the prefix
		if (!getUidFull().equals(rhsIdent.getUidFull()))
		{
			return (false);
		}

		return (true);
	}

	/**
	 * Gets a hash code for the object.
	 *
	 * @return the object's hash code.
	 */
	public int hashCode()
	{
		// Consistent with equals, since both depend only on uidFull.
		return (getUidFull().hashCode());
	}

	/**
	 * Returns the unique name of this client identification.
	 * <p>
	 * Currently the returned String is exactly what is returned
	 * by the getUidFull( ) method
	 *
	 * @return the unique identifying String
	 */
	public String toString()
	{
		return (getUidFull());
	}

}

//EOF
