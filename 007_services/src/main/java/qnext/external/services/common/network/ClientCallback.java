package qnext.external.services.common.network;

/**
 * Sends data back to the nodes of a client: to all of them, or to the one of a tag (0 for all).
 */
public interface ClientCallback
{
	public boolean sendData(Object data);

	public boolean sendDataTo(int nodeTag, Object data);
}
