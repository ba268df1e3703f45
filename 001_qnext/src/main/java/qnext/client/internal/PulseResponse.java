package qnext.client.internal;

public class PulseResponse
{
	public static final int	PULSE_NONE					= 0;

	/**
	 * Nonzero values are distinct bits, so a combination such as 4 | 16 = 20 can still be split
	 * apart.
	 */
	public static final int	PULSE_RESTART				= 1;

	public static final int	PULSE_EXIT					= 2;

	public static final int	PULSE_UPDATE_AVAIL			= 4;

	public static final int	PULSE_UPDATE_REQUIRED		= 8;

	public static final int	PULSE_UPDATE_IP_CHANGED		= 16;

	public int				message						= 0;	//optional (let this variable be represented as an INT_VALUE)

	public String			params						= null;	//optional (let each command have a unique PARAM)

	public int				nextPulse					= 0;	//suggested next pulse time (in seconds)

	public PeerResponse		peers[]						= null;	//(optional) DNA Peer list updates (server side button bar notifications)
}
