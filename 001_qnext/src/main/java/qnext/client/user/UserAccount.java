package qnext.client.user;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import qnext.client.email.EmailAccountRegistry;
import qnext.client.explorer.shares.ExternalMapManager;
import qnext.client.server.ClientContext;
import qnext.client.server.ServerSettings;

/**
 * A Qnext account: its identity and server session, its status, its settings kept on the
 * server, and the contact tree, ban list, group and container orders, e-mail accounts and zones
 * that belong to it.
 */
public class UserAccount
{
    /** Highest presence state a node shows (0 online, 1 away, 2 NA, 3 DND, 4 busy, 5 BRB) */
    private static final int MAX_PEER_STATE = 5;

    /** Settings stored on the server; read by the contact list under both names */
    public final ServerSettings settings = new ServerSettings();
    public final ServerSettings serverSettings = settings;

    private final ClientContext context;
    private final PeerTree peerTree;
    private final SessionRegistry banList = new SessionRegistry();
    private final GroupOrder groupOrder = new GroupOrder();
    private final ContainerOrder containerOrder = new ContainerOrder();
    private final EmailAccountRegistry emailRegistry;
    private final EmoticonRegistry emoticons = new EmoticonRegistry();
    private final AccountZoneList zones;
    private final Hashtable mailCache = new Hashtable();
    private final Properties configuration = new Properties();
    private final ExternalMapManager externalMaps = new ExternalMapManager();
    private final List statusHistory = new ArrayList();
    private final Rectangle[] windowBounds = {
        new Rectangle(-1, -1, 0, 0), new Rectangle(-1, -1, 0, 0) };

    private int id;
    private String username = "";
    private String displayName = null;
    private String password = null;
    private int sessionId;
    private int privateId;

    private int status;
    private String statusMessage = "";

    private boolean linked;
    private boolean sortEvents;
    private boolean showNotify;
    private boolean hiliteOnline;
    private int awayIdleTime;
    /** The page that adds IM accounts is still to show (a new account's is, till the server's configuration says not) */
    private boolean initEimRequired = true;

    private boolean active;
    private boolean loggedIn;
    private boolean loggingIn;
    private boolean remembered;
    private boolean temporary;
    private boolean autoCheck;
    private boolean notifyUpdates;
    private boolean dirty;
    private String skin = null;
    private String facebookToken = "";
    private String facebookName = "";

    public UserAccount( ClientContext aContext )
    {
        context = aContext;
        peerTree = new PeerTree( this );
        emailRegistry = new EmailAccountRegistry( this );
        zones = new AccountZoneList();
    }

    /**
     * Maps a presence state reported for a peer to a state its node shows. States outside the
     * known range read as online.
     */
    public static int mapPeerState( int aState )
    {
        return ( aState < 0 || aState > MAX_PEER_STATE ) ? 0 : aState;
    }

    public ClientContext getClientContext()
    { return context; }

    // ---- identity and session ------------------------------------------------------------

    public synchronized int getId()
    { return id; }

    public synchronized void setId( int aId )
    { id = aId; }

    public int getUID()
    { return getId(); }

    public int getUid()
    { return getId(); }

    public int getUserId()
    { return getId(); }

    /** The account number that server requests name the account by */
    public int getAccountName()
    { return getId(); }

    public synchronized String getUsername()
    { return username; }

    public synchronized void setUsername( String aName )
    { username = ( aName == null ) ? "" : aName; }

    public String getName()
    { return getUsername(); }

    /** The shown name; the user name until the server reports another one */
    public synchronized String getDisplayName()
    { return ( displayName == null ) ? username : displayName; }

    public synchronized void setDisplayName( String aName )
    { displayName = aName; }

    public synchronized String getPassword()
    { return password; }

    /** The automatic log-on uses the stored password: turning it off forgets the password */
    public synchronized void setAutoLogin( boolean aAutoLogin )
    { if ( !aAutoLogin ) password = null; }

    public synchronized void setPassword( String aPassword )
    { password = aPassword; }

    public synchronized int getSessionId()
    { return sessionId; }

    public int getSessionID()
    { return getSessionId(); }

    public synchronized void setSessionId( int aSessionId )
    { sessionId = aSessionId; }

    public synchronized int getPrivateID()
    { return privateId; }

    public synchronized void setPrivateId( int aPrivateId )
    { privateId = aPrivateId; }

    // ---- log-on state ----------------------------------------------------------------------

    public synchronized boolean isConnected()
    { return loggedIn && !loggingIn; }

    public synchronized boolean isLoaded()
    { return loggedIn; }

    /** Logging off ends the session, so its ids are dropped */
    public synchronized void setLoggedIn( boolean aLoggedIn )
    {
        loggedIn = aLoggedIn;
        // the emoticon sets, which the chat windows' emoticon manager finds among the loaded files
        if ( aLoggedIn )
            emoticons.registerAll( context );
        if ( !aLoggedIn )
        {
            sessionId = 0;
            privateId = 0;
        }
    }

    public synchronized void setLoggingIn( boolean aLoggingIn )
    { loggingIn = aLoggingIn; }

    public synchronized boolean isActive()
    { return active; }

    public synchronized void setActive( boolean aActive )
    { active = aActive; }

    public synchronized boolean isRemembered()
    { return remembered; }

    public synchronized void setRemembered( boolean aRemembered )
    { remembered = aRemembered; }

    public synchronized boolean isTemporary()
    { return temporary; }

    public synchronized void setTemporary( boolean aTemporary )
    { temporary = aTemporary; }

    public synchronized boolean isAutoCheck()
    { return autoCheck; }

    public synchronized void setAutoCheck( boolean aAutoCheck )
    { autoCheck = aAutoCheck; }

    public synchronized boolean isNotifyUpdates()
    { return notifyUpdates; }

    public synchronized void setNotifyUpdates( boolean aNotify )
    { notifyUpdates = aNotify; }

    public synchronized String getSkin()
    { return skin; }

    public synchronized void setSkin( String aSkin )
    { skin = aSkin; }

    public synchronized void setFacebookToken( String aToken )
    { facebookToken = aToken; }

    public synchronized void setFacebookName( String aName )
    { facebookName = aName; }

    public synchronized void setDirty( boolean aDirty )
    { dirty = aDirty; }

    // ---- status ----------------------------------------------------------------------------

    public synchronized int getStatus()
    { return status; }

    public int getState()
    { return getStatus(); }

    public int getAccountStatus()
    { return getStatus(); }

    public synchronized void setAccountStatus( int aStatus )
    { status = aStatus; }

    public synchronized String getStatusMessage()
    { return statusMessage; }

    /**
     * A new message also goes to the front of the status history; an earlier equal entry is
     * moved there rather than repeated.
     */
    public synchronized void setStatusMessage( String aMessage )
    {
        statusMessage = ( aMessage == null ) ? "" : aMessage;
        if ( statusMessage.length() > 0 )
        {
            statusHistory.remove( statusMessage );
            statusHistory.add( 0, statusMessage );
        }
    }

    public String getAccountMessage()
    { return getStatusMessage(); }

    public void setAccountMessage( String aMessage )
    { setStatusMessage( aMessage ); }

    public String getStatusText()
    { return getStatusMessage(); }

    public void setStatusText( String aText )
    { setStatusMessage( aText ); }

    /** The status messages used, newest first */
    public synchronized String[] getStatusHistory()
    { return (String[]) statusHistory.toArray( new String[statusHistory.size()] ); }

    // ---- settings stored on the server -----------------------------------------------------

    public synchronized boolean isLinked()
    { return linked; }

    public synchronized void setLinked( boolean aLinked )
    { linked = aLinked; }

    public synchronized boolean isSortEvents()
    { return sortEvents; }

    public synchronized void setSortEvents( boolean aSortEvents )
    { sortEvents = aSortEvents; }

    public synchronized boolean isShowNotify()
    { return showNotify; }

    public synchronized void setShowNotify( boolean aShowNotify )
    { showNotify = aShowNotify; }

    public synchronized boolean isHiliteOnline()
    { return hiliteOnline; }

    public synchronized void setHiliteOnline( boolean aHilite )
    { hiliteOnline = aHilite; }

    public synchronized int getAwayIdleTime()
    { return awayIdleTime; }

    public synchronized void setAwayIdleTime( int aTime )
    { awayIdleTime = aTime; }

    public synchronized boolean isInitEimRequired()
    { return initEimRequired; }

    public synchronized void setInitEimRequired( boolean aRequired )
    { initEimRequired = aRequired; }

    /**
     * Bounds of the main window (0) or the zone window (1); x and y of -1 mark a window whose
     * bounds were never stored. The stored rectangle itself: the start writes the default
     * position of a window without stored bounds into it (the zone window beside the main one).
     */
    public synchronized Rectangle getWindowBounds( int aIndex )
    { return windowBounds[aIndex]; }

    public synchronized void setWindowBounds( Rectangle aBounds, int aIndex )
    { windowBounds[aIndex] = new Rectangle( aBounds ); }

    // ---- contents --------------------------------------------------------------------------

    public PeerTree getPeerTree()
    { return peerTree; }

    public PeerTree getNodeList()
    { return peerTree; }

    public PeerTree getPeers()
    { return peerTree; }

    public SessionRegistry getBans()
    { return banList; }

    /** The zones of the account shared with the contact of that uid (getZones) */
    public ArrayList getShareWith( int aUid )
    { return getZones( aUid ); }

    /** What the client keeps of the account between runs (its waiting events) */
    public qnext.client.pending.Persistence getAccountData()
    { return context.getPersistence(); }

    public PeerTree getContactList()
    { return peerTree; }

    public SessionRegistry getBanList()
    { return banList; }

    public GroupOrder getGroupOrder()
    { return groupOrder; }

    public GroupOrder getGroupManager()
    { return groupOrder; }

    public ContainerOrder getContainerOrder()
    { return containerOrder; }

    public ContainerOrder getContainerManager()
    { return containerOrder; }

    public ContainerOrder getContainerOrders()
    { return containerOrder; }

    public EmailAccountRegistry getEmailAccountRegistry()
    { return emailRegistry; }

    public EmailAccountRegistry getEmailRegistry()
    { return emailRegistry; }

    public AccountZoneList getZones()
    { return zones; }

    /** A setting the plug-ins keep with the account, or null when it has none */
    public synchronized String getConfiguration( String aKey )
    { return configuration.getProperty( aKey ); }

    /** Keeps a plug-in's setting with the account, which then counts as changed */
    public synchronized void setConfiguration( String aKey, String aValue )
    {
        if ( aValue == null )
            configuration.remove( aKey );
        else
            configuration.setProperty( aKey, aValue );
        dirty = true;
    }

    /** The zones that contacts without a Qnext node (e-mail, other networks) are placed in */
    public ExternalMapManager getExternalMaps()
    { return externalMaps; }

    /** What is kept of each e-mail account while it is in use, by account */
    public Hashtable getMailCache()
    { return mailCache; }

    public AccountZoneList getZoneList()
    { return zones; }

    /**
     * The zones of the account that the contact of that uid is in the audience of: as itself, as
     * a member of its group, as anyone (the anonymous node) or, for a known contact, as a friend
     * (the friends node)
     */
    public ArrayList getZones( int aUid )
    {
        ArrayList result = new ArrayList();
        ArrayList nodes = peerTree.findNodesByUid( aUid );
        // the online list's copies of a contact (made as it linked) don't hold its shares
        nodes.removeAll( java.util.Arrays.asList( peerTree.getOnlineNode().getChildren() ) );
        boolean known = false;
        for ( int j = 0, count = nodes.size(); j < count; j++ )
        {
            PeerNode node = (PeerNode) nodes.get( j );
            known |= node.isKnownPeer();
            if ( node.getParent() != null && node.getParent().isGroup() )
                nodes.add( node.getParent() );
        }
        nodes.add( peerTree.getAnonymousNode() );
        if ( known )
            nodes.add( peerTree.getFriendsNode() );
        Zone[] all = zones.getZones();
        for ( int i = 0; i < all.length; i++ )
        {
            for ( int j = 0; j < nodes.size(); j++ )
            {
                if ( ( (PeerNode) nodes.get( j ) ).zones.contains( all[i].getUID() ) )
                {
                    result.add( all[i] );
                    break;
                }
            }
        }
        return result;
    }
}
