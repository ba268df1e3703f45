package qnext.external.services.common.service;

import qnext.external.services.common.base.KBaseClient;
import qnext.external.services.common.sync.Command;
import qnext.external.services.common.sync.SynchronizableManager;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.core.session.Service;

/**
 * The session of a client service with the service of the peer it shows: requests go to the peer
 * through the client that is connected to it (getClient). A command of the client's viewer goes to
 * the peer's service, which hands it to the other viewers of the service; the commands they send
 * come back through dispatch to the viewers registered here (SynchronizableManager).
 */
public abstract class ServiceContext extends SynchronizableManager implements Service
{
	public ServiceContext(int clientThreadId)
	{
		super(clientThreadId);
	}

	/**
	 * The client connected to the peer's service; null while there is none.
	 */
	protected abstract KBaseClient getClient();

	public boolean send(byte[] request)
	{
		KBaseClient client = getClient();
		if (null == client)
		{
			DebugLog.warning("No connection to the service for a request of " + request.length + " bytes");
			return false;
		}
		return client.getCallback().sendData(request);
	}

	/** Sends a command of this client's viewer to the peer's service. */
	public void receive(int channel, Command command)
	{
		KBaseClient client = getClient();
		if (null != client)
		{
			client.getCallback().sendData(command);
		}
	}
}
