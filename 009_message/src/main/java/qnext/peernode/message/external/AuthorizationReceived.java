package qnext.peernode.message.external;

import java.io.Serializable;

/**
 * An authorization request received from a contact: who asked, the group it was filed under
 * (empty when none) and the text sent with it.
 */
public class AuthorizationReceived implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String user;
	private String group;
	private String message;

	protected AuthorizationReceived(String user, String group, String message)
	{
		this.user = user;
		this.group = group;
		this.message = message;
	}

	public String getUser()
	{
		return user;
	}

	public String getGroup()
	{
		return group;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * Requests are equal by user, group and text, so a request read back from storage matches the
	 * one already listed.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof AuthorizationReceived))
			return false;
		AuthorizationReceived a = (AuthorizationReceived)o;
		return same(user, a.user) && same(group, a.group) && same(message, a.message);
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode()
	{
		return user == null ? 0 : user.hashCode();
	}

	/**
	 * The user name, as the authorization lists show it.
	 */
	public String toString()
	{
		return user;
	}
}
