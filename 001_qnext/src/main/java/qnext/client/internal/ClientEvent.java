package qnext.client.internal;

public class ClientEvent
{
	/* Public Events:		UIDs (send TO) are valid		UID = 0
	 				        UIDs (send FROM) are valid		UID = Current User ID
	 	   
	 
	 	   CONTACT {ADD,REMOVE,CHANGE}	N			N
	 	   STATE CHANGED		Y			N
	 	   NORMAL IM			Y			N
	 			SHARE CHANGED		Y			N
	 
	 */
	
	public static final int CLIENT_EVENT_STATE_CHANGE 	           = 0;
    public static final int CLIENT_EVENT_INSTANT_MESSAGE 	   	   = 1;
    public static final int	CLIENT_EVENT_SHARE_CHANGE 	           = 2;
    public static final int	CLIENT_EVENT_SYNCHRONIZE_CLIENTS       = 3;
    public static final int	CLIENT_EVENT_AVATAR_CHANGE             = 4;
    public static final int	CLIENT_EVENT_CONTACT_CHANGE            = 5;
    public static final int CLIENT_EVENT_TYPING_ON                 = 6;
    public static final int CLIENT_EVENT_TYPING_OFF                = 7; 
    public static final int CLIENT_EVENT_NUDGE                     = 8;

	/**
	 * toUid 0 marks a public event, per the table above; ClientPeerEventListener sends contact
	 * changes this way.
	 */
	private int				fromUid;

	private int				toUid;

	private int				type;

	/**
	 * The payload class depends on type; a CONTACT_CHANGE event carries a
	 * ClientEventContactChange.
	 */
	private Object			data;


	/**
	 * Any int type and any data, including null, are stored as given.
	 */
	public ClientEvent(int fromUid, int toUid, int type, Object data)
	{
		this.fromUid = fromUid;
		this.toUid = toUid;
		this.type = type;
		this.data = data;
	}

	public int getFromUID()
	{
		return this.fromUid;
	}

	public int getToUID()
	{
		return this.toUid;
	}

	public int getType()
	{
		return this.type;
	}

	public Object getData()
	{
		return this.data;
	}
}
