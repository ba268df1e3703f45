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
	 * The user name, as the authorization lists show it.
	 */
	public String toString()
	{
		return user;
	}
}
