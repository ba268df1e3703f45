package qnext.client.internal;

/**
 * peers stays null unless the server fills the redirect list.
 */
public class LocateResourceResponse
{
	//server side properties
	public PeerResponse				peers[] = null;			//peer list redirect (VT_LIST_OBJECT)
}
