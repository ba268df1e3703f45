package qnext.peernode.message;

/**
 * Element names of the instant message node's configuration, by token number. The node's own
 * settings (per-contact options and message settings) and the external accounts (the
 * "external" element that ExternalClientManager writes, one "protocol" element per account) share
 * this table; DataParser reads what these names write. The accounts' names are the ones the
 * server layer reads from the stored configuration (RedirectEimList, RedirectEIM).
 */
public final class ConfigParams {

  public static final int ROOT             =  0;
  public static final int NODE             =  1;
  public static final int UID              =  2;
  public static final int LOG              =  3;
  public static final int TIME             =  4;
  public static final int SOUND            =  5;
  public static final int EMOTICONS        =  6;
  public static final int SENDONENTER      =  7;
  public static final int LOGBLOCK         =  8;
  public static final int EXTERNAL         =  9;
  public static final int CLIENT           = 10;
  public static final int PROTOCOL         = 11;
  public static final int SUBTYPE          = 12;
  public static final int USERNAME         = 13;
  public static final int PASSWORD         = 14;
  public static final int AUTOCONNECT      = 15;
  public static final int RECONNECT        = 16;
  public static final int LASTSTATE        = 17;
  public static final int SERVER           = 18;
  public static final int PORT             = 19;
  public static final int USEXMPP          = 20;
  public static final int USESECURE        = 21;
  public static final int REQUIRESECURE    = 22;
  public static final int LASTSTATEMESSAGE = 23;
  public static final int RESOURCE         = 24;
  public static final int AVATARCHECKSUM   = 25;

  public static final String[] tokenNames = {
    "config",
    "node",
    "uid",
    "log",
    "time",
    "sound",
    "emoticons",
    "sendonenter",
    "logblock",
    "external",
    "protocol",
    "id",
    "subtype",
    "username",
    "password",
    "connect",
    "reconnect",
    "state",
    "server",
    "port",
    "xmpp",
    "secure",
    "requireSecure",
    "laststatemessage",
    "resource",
    "avatar"
  };

  private ConfigParams() { }

}   // end of class ConfigParams
