/*
 * Pairs a server message text with its owning client. Here the persistent form is null, so
 * ServerMessageList.getProxyObject leaves such messages out, and process does nothing.
 */
package qnext.peernode.message.external;

public class ServerMessage
{
	/**
	 * Transient, so the client is left out of Java serialization.
	 */
	private transient ExternalClient client;
	private String message;
	
	public ServerMessage(ExternalClient client, String message)
	{
		this.client = client;
		this.message = message;
	}

	protected Object getPersistentObject()
	{
		return null;
	}
	
	protected static ServerMessage restorePersistentObject(ExternalClient client, Object obj)
	{
		return null;
	}
	
	protected ExternalClient getClient()
	{
		return client;
	}
	
	protected String getMessage()
	{
		return message;
	}
	
	protected void process()
	{
	}
}
