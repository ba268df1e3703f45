/*
 * Holds the credentials, flags and connection settings of one protocol account. Every constructor
 * runs initializeSubtype, which fills server, port, resource and the security flags with defaults.
 * copy duplicates all fields, and copyConnection copies only the connection settings.
 */
package qnext.peernode.message.external;

public class ProtocolDescription
{
	public static final int SUB_GENERIC = 0;	
	public static final int SUB_GOOGLE = 1;
	public static final int SUB_ICHAT = 2;
	/**
	 * -1 marks an unset protocol; isComplete requires a value of 0 or more.
	 */
	public int protocol = -1;
	public String username = null;	
	public String password = null;		
	public boolean autoConnect = false;
	public boolean reconnect = false;
	public int lastState = 1;
	public String lastStateMessage = null;
	public String avatarChecksum = "";
	public String server;
	public String resource;
	public int port;
	public boolean useSecure;	
	public boolean requireSecure;	
	public boolean useXMPP;
	public int subtype;
	
	public ProtocolDescription()
	{
		initializeSubtype(SUB_GENERIC);
	}
	
	/**
	 * Lets the full constructor apply subtype defaults before it sets the account fields.
	 */
	private ProtocolDescription(int subtype)
	{
		initializeSubtype(subtype);
	}

	public ProtocolDescription(int protocol, int subtype, String username, String password, boolean autoConnect, boolean reconnect)
	{
		this(subtype);
		this.protocol = protocol;
		this.username = username;
		this.password = password;
		this.autoConnect = autoConnect;
		this.reconnect = reconnect;
	}
   
   public boolean isComplete()
   {
      return (username != null && password != null && protocol >= 0);
   }
   
   public void initializeSubtype(int subtype)
   {
	   this.subtype = subtype;
	   // The resource is set before the switch, so it applies to every subtype.
	   resource = "Qnext";
	   // Only the default branch exists, so SUB_GOOGLE, SUB_ICHAT and any other value all get the
	   // same server, port 5222 and flags as SUB_GENERIC.
	   switch(subtype)
	   {
	   	case SUB_GENERIC:
	   	default:
	  		server = "jabber.org";
			port = 5222;
			useSecure = false;
			requireSecure = false;
			useXMPP = true;
			break;
	   }
   }
   
   /**
    * Copies connection settings only; protocol, subtype, credentials and state are left as they
    * were.
    */
   public void copyConnection(ProtocolDescription from)
   {
	   server = from.server;
	   port = from.port;
	   useSecure = from.useSecure;	
	   requireSecure = from.requireSecure;	
	   useXMPP = from.useXMPP;
	   resource = from.resource;
   }
   
   public ProtocolDescription copy()
   {
	   // The no-argument constructor applies generic defaults, and copyConnection then overwrites
	   // them with this object's values; initializeSubtype is not rerun for the copied subtype.
	   ProtocolDescription d = new ProtocolDescription();
	   d.protocol = protocol;
	   d.subtype = subtype;
	   d.username = username;
	   d.password = password;	
	   d.autoConnect = autoConnect;
	   d.reconnect = reconnect;
	   d.lastState = lastState;
	   d.lastStateMessage = lastStateMessage;
	   d.avatarChecksum = avatarChecksum;
	   d.copyConnection(this);
	   return d;
   }
}
