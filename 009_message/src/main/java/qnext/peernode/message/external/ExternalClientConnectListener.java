/*
 * Each of the four callbacks is passed the ExternalClient concerned, so one listener can follow
 * several accounts at once.
 */
package qnext.peernode.message.external;

/**
 * Receives the outcome of ExternalClientConnect.connect and disconnect.
 */
public interface ExternalClientConnectListener
{
	public void connectionSucceeded(ExternalClient client);

	public void connectionFailed(ExternalClient client);

	public void disconnectSucceeded(ExternalClient client);

	public void disconnectFailed(ExternalClient client);
}
