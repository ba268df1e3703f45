package qnext.peernode.message.external;

/**
 * A queued server message for an authorization request; processing it opens the request in the
 * authorization view. It is the one kind of server message that is kept between sessions.
 */
public class AuthorizeMessage extends ServerMessage
{
	private AuthorizationReceived auth;

	public AuthorizeMessage(ExternalClient client, String message, AuthorizationReceived auth)
	{
		super(client, message);
		this.auth = auth;
	}

	protected AuthorizationReceived getAuthorization()
	{
		return auth;
	}

	/**
	 * The request itself; the client is supplied again on restore.
	 */
	protected Object getPersistentObject()
	{
		return auth;
	}

	protected static ServerMessage restorePersistentObject(ExternalClient client, Object obj)
	{
		if (!(obj instanceof AuthorizationReceived))
			return null;
		AuthorizationReceived auth = (AuthorizationReceived)obj;
		// A request still in the client's list is shared, so answering it clears both.
		int index = client.authorizationReceivedList.indexOf(auth);
		if (index >= 0)
			auth = client.authorizationReceivedList.get(index);
		else
			client.authorizationReceivedList.add(auth);
		return new AuthorizeMessage(client, "", auth);
	}

	protected void process()
	{
		ToolEventHandler.showAuthorizationView(getClient(), auth);
	}
}
