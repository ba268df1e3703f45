package qnext.client.internal;

/**
 * Until assigned, ints read 0 and strings null; sessionID changes meaning between server and
 * client side.
 */
public class PeerResponse
{
	public int		UID = 0;			//(required)		Peer User identification number
	
	public String	username = null;	//(optional)		Peer User username (string identifier)
	
	public int		sessionID = 0;		//(Server Side)		network session associated with the UID
										//(Client Side)		Assigned the UID if valid redirect
	
	public int		attributes = 0;		//(optional)		login request attributes
	
	public String	ipList = null;		//(optional)		missing IP also include within PulseList
	
	public int clientType;

	public int online;
	
	@Override
	public String toString() {
		return "PeerResponse{" +
				"UID=" + UID +
				", username='" + username + '\'' +
				", sessionID=" + sessionID +
				", attributes=" + attributes +
				", ipList='" + ipList + '\'' +
				", clientType=" + clientType +
				'}';
	}
}
