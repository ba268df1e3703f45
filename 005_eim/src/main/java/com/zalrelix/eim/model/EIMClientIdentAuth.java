package com.zalrelix.eim.model;

/**
 * Encapsulation of the authentication property with IM system specific
 * logic. Required when authenticating actual accounts.
 */
public class EIMClientIdentAuth extends EIMClientIdent implements IEIMPropertiesIdent
{
	/**
	 * Used only when applicationIdentify is null. An empty string is kept as given.
	 */
	private final static String DEFAULT_APPLICATION_IDENTIFY = "QnextEIM";

	/**
	 * equals and hashCode are inherited, so idents that differ only in password or
	 * applicationIdentify compare equal.
	 */
	private final String password;
	private final String applicationIdentify;

	/**
	 * Create an instance with known service type which must be valid.
	 *
	 * @param prefix
	 * @param uidService
	 * @param server
	 * @param nameOwner
	 * @param password
	 * @param applicationIdentify an optional identifying field to represent the application that created the session.
	 * Pass null to use the default.
	 */
	public EIMClientIdentAuth(
		final String prefix,
		final int uidService,
		final String server,
		final String nameOwner,
		final String password,
		final String applicationIdentify)
		throws NullPointerException, IllegalArgumentException
	{
		// The superclass validates nameOwner first, so a null or empty owner fails before the
		// password check.
		super(prefix, uidService, server, nameOwner);
		// Only null is rejected, so an empty password is accepted.
		if (null == password)
		{
			throw (new NullPointerException("password"));
		}
		this.password = password;
		this.applicationIdentify = null != applicationIdentify ? applicationIdentify : DEFAULT_APPLICATION_IDENTIFY;
	}

	/**
	 * Create an instance with known service name which must be valid.
	 *
	 * @param prefix
	 * @param nameService
	 * @param server
	 * @param nameOwner
	 * @param password
	 * @param applicationIdentify an optional identifying field to represent the application that created the session.
	 * Pass null to use the default.
	 */
	public EIMClientIdentAuth(
		final String prefix,
		final String nameService,
		final String server,
		final String nameOwner,
		final String password,
		final String applicationIdentify)
		throws NullPointerException, IllegalArgumentException
	{
		super(prefix, nameService, server, nameOwner);
		if (null == password)
		{
			throw (new NullPointerException("password"));
		}
		this.password = password;
		this.applicationIdentify = null != applicationIdentify ? applicationIdentify : DEFAULT_APPLICATION_IDENTIFY;
	}

	/**
	 * Exposes the owner name under the name getName.
	 */
	public final String getName()
	{
		return (getNameOwner());
	}

	public final String getPassword()
	{
		return (password);
	}

	public final String getApplicationIdentify()
	{
		return (applicationIdentify);
	}
}

//EOF
