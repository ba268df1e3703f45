/*
 * Exposes the user id, peer id and data of one client.
 */
package qnext.external.services.common.base;

/**
 * Minimal client information
 */
public interface ClientInfo
{
	public int getUserID();
	public int getPeerID();
	public Object getClientData();
}
