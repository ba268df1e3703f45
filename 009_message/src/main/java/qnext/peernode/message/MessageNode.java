package qnext.peernode.message;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.utility.Toolbox;

import java.awt.GridLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.user.NodeEvent;
import qnext.peernode.message.base.NativeSubscriber;
import qnext.peernode.message.external.ExternalClientManager;
import qnext.peernode.message.external.ProtocolDescription;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.BroadcastNode;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * The "Instant Message" peer node menu: one chat window (InstantMessageCenter) per contact, the
 * events of messages not yet read, the contacts' chat options, the message settings, and the
 * external IM accounts (ExternalClientManager). Its API is InstantMessageAPI.
 */
public class MessageNode extends DefaultPeerNodeMenu implements PeerDataCallback {

  public static final String NAME          = "Instant Message";
  public static final String MESSAGE_SOUND = "Instant Message";
  public static final String NUDGE_SOUND   = "Nudge";

  private InstantMessageAPI     messageAPI = null;
  private ExternalClientManager manager    = null;

  private final Hashtable<Integer, InstantMessageCenter> centers    = new Hashtable<Integer, InstantMessageCenter>();
  private final Hashtable<Integer, DataParser.Parameters> parameters = new Hashtable<Integer, DataParser.Parameters>();
  private final Hashtable<Integer, History>              histories  = new Hashtable<Integer, History>();

  private boolean playSound   = true;
  private boolean sendOnEnter = true;
  private boolean emoticons   = true;
  private boolean logBlock    = false;

  private Icon eventIcon = null;

  /*---- access ----*/

  public String getName() { return NAME; }

  /** The contact list's default action (double click, Enter in the search field) opens a chat. */
  public boolean isDefault() { return true; }

  public PeerMenuAPI getPeerMenuAPI() { return api; }

  public ExternalClientManager getExternalClientManager() { return manager; }

  /**
   * Made on first use: constructing it checks the caller's permission.
   */
  public synchronized PeerNodeAPI getPeerNodeAPI() {
    if ( messageAPI == null )
      messageAPI = new InstantMessageAPI( this );
    return messageAPI;
  }

  public boolean getPlaySound()   { return playSound; }

  public boolean getSendOnEnter() { return sendOnEnter; }

  public boolean getEmoticons()   { return emoticons; }

  /** True while logging is turned off for every contact. */
  public boolean getLogBlock()    { return logBlock; }

  /**
   * The chat options of a contact; a contact without stored options gets the defaults.
   */
  public DataParser.Parameters getParameters( int UID ) {
    synchronized ( parameters ) {
      DataParser.Parameters params = parameters.get( Integer.valueOf( UID ) );
      if ( params == null ) {
        params = new DataParser.Parameters();
        parameters.put( Integer.valueOf( UID ), params );
      }
      return params;
    }
  }

  /*---- life ----*/

  public void setAPI( PeerMenuAPI api ) {
    super.setAPI( api );
    manager = new ExternalClientManager( api );
  }

  /**
   * Registers for the messages that directly connected contacts send, and puts the account
   * icons into the main window's "MAIN.protocols" panel when its skin has one.
   */
  public void initialize() {
    try {
      PeerDataRegistry.addPeerDataRegistryEntry( new PeerDataRegistryEntry( this, new Class[] { TransferTransport.class } ) );
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
    SkinFrame main = api.skin.getSkinFrame( 0 );
    InstanceQuery bar = ( main == null || main.getSkinContentPane() == null ) ? null
                      : main.getSkinContentPane().findComponent( "MAIN.protocols", InstancePanel.class );
    if ( bar != null )
      manager.setProtocolIconContainer( (InstancePanel)bar );
  }

  public void close() {
    Enumeration<InstantMessageCenter> e = centers.elements();
    while ( e.hasMoreElements() )
      e.nextElement().dispose();
    centers.clear();
    if ( manager != null )
      manager.shutDown();
  }

  /*---- chat windows ----*/

  /**
   * The chat window of the node, made when there is none; with activate set it is shown and
   * brought to the front. Null for a node that no longer exists.
   */
  public InstantMessageCenter processInstantMessage( PeerNodeWrapper node, boolean activate ) {
    Skin.validateThread();
    if ( node == null )
      return null;
    Integer key = Integer.valueOf( node.getUID() );
    InstantMessageCenter center = centers.get( key );
    if ( center == null ) {
      center = new InstantMessageCenter( this, node, getSubscriber( node ) );
      centers.put( key, center );
    }
    if ( activate ) {
      center.setVisible( true );
      center.toFront();
      api.removeEvent( api.getHandlerEvents( node.getUID(), getClass() ) );
    }
    return center;
  }

  /**
   * The subscriber of a contact: its external account for a contact of another network, else
   * the native Qnext subscriber.
   */
  protected Subscriber getSubscriber( PeerNodeWrapper node ) {
    if ( node.isExternalNode() && node.getPeerNodeSubscriber() != null && node.getPeerNodeSubscriber().getClient() instanceof Subscriber )
      return (Subscriber)node.getPeerNodeSubscriber().getClient();
    return NativeSubscriber.getInstance( this );
  }

  /**
   * Called by a window that closes; its history stays with the next window of the contact.
   */
  protected void removeCenter( InstantMessageCenter center ) {
    Integer key = Integer.valueOf( center.getNode().getUID() );
    if ( centers.get( key ) == center )
      centers.remove( key );
    histories.put( key, center.getHistory() );
  }

  /**
   * The history of the contact's last closed window in this session, or null.
   */
  protected History getSavedHistory( int UID ) {
    return histories.remove( Integer.valueOf( UID ) );
  }

  protected InstantMessageCenter findCenter( int UID ) {
    return centers.get( Integer.valueOf( UID ) );
  }

  /**
   * A nudge from the contact: its window opens and shakes.
   */
  public void nudgeCenter( PeerNodeWrapper node ) {
    InstantMessageCenter center = processInstantMessage( node, true );
    if ( center == null )
      return;
    if ( playSound )
      SoundEffects.play( NUDGE_SOUND );
    center.nudge( false );
  }

  /**
   * A message arrived from the contact: its typing note ends.
   */
  public void processIncoming( PeerNodeWrapper node ) {
    setTyping( node, false );
  }

  public void setTyping( PeerNodeWrapper node, boolean typing ) {
    InstantMessageCenter center = findCenter( node.getUID() );
    if ( center != null )
      center.setTyping( typing );
  }

  /**
   * No sound while the contact's window has the focus.
   */
  public boolean isSoundRequired( int UID ) {
    InstantMessageCenter center = findCenter( UID );
    return center == null || !center.isActive();
  }

  /**
   * Puts the message into the contact's window and gives the event the text it shows.
   */
  public void prepareEventNode( MessageWrapper wrapper, NodeEvent event ) {
    PeerNodeWrapper node = api.getNode( event.getUID() );
    InstantMessageCenter center = processInstantMessage( node, false );
    if ( center != null )
      center.postMessage( wrapper );
    String text = wrapper.message == null ? "" : wrapper.message.replaceAll( "<[^>]*>", "" );
    event.setMessage( com.zalrelix.sax.Utility.xmlDecode( text ) );
  }

  /**
   * Shows a message of the contact UID that came through the server: text (type 1), a typing
   * note or a nudge. Text from the local user's own other place (sendUID is the local user) is
   * shown as sent.
   */
  public void postWebMessage( int UID, int sendUID, MessageWrapper wrapper ) {
    PeerNodeWrapper node = api.getNode( UID );
    if ( node == null )
      return;
    switch ( wrapper.type ) {
      case Constants.TYPE_TYPING_ON:
      case Constants.TYPE_TYPING_OFF:
        setTyping( node, wrapper.type == Constants.TYPE_TYPING_ON );
        return;
      case Constants.TYPE_NUDGE:
        nudgeCenter( node );
        return;
      case Constants.TYPE_INCOMING:
        break;
      default:
        // other kinds carry no text to show
        return;
    }
    if ( sendUID == api.getClientThreadID() && sendUID != UID ) {
      wrapper.type = Constants.TYPE_OUTGOING;
      InstantMessageCenter center = processInstantMessage( node, false );
      if ( center != null )
        center.postMessage( wrapper );
      return;
    }
    receiveMessage( node, wrapper );
  }

  /**
   * The incoming-message path: the window gets the text and the contact an event, and the
   * window opens to the user (which reads the event).
   */
  protected void receiveMessage( PeerNodeWrapper node, MessageWrapper wrapper ) {
    wrapper.type = Constants.TYPE_INCOMING;
    InstantMessageCenter center = processInstantMessage( node, false );
    if ( center == null || wrapper.message == null )
      return;
    if ( wrapper.message.indexOf( "<a" ) < 0 )
      wrapper.message = center.detectURLs( wrapper.message );
    NodeEvent event = new NodeEvent( this, wrapper, node.getUID() );
    processIncoming( node );
    if ( playSound && isSoundRequired( node.getUID() ) )
      SoundEffects.play( MESSAGE_SOUND );
    prepareEventNode( wrapper, event );
    api.addEvent( event );
    nodeUpdate( node.getUID(), true );
    processInstantMessage( node, true );
  }

  /*---- direct messages ----*/

  /**
   * A message a directly connected contact sent: text, typing note or nudge.
   */
  public boolean parseData( BroadcastNode bnode, Object value ) {
    if ( !( value instanceof TransferTransport ) )
      return false;
    final MessageWrapper wrapper = NativeSubscriber.decodeWrapper( (TransferTransport)value, bnode );
    final PeerNodeWrapper node = wrapper == null ? null : api.getNode( bnode.getActiveThreadID() );
    if ( node == null )
      return true;
    Toolbox.invokeLater( new Runnable() {
      public void run() {
        switch ( wrapper.type ) {
          case Constants.TYPE_TYPING_ON:
          case Constants.TYPE_TYPING_OFF:
            setTyping( node, wrapper.type == Constants.TYPE_TYPING_ON );
            break;
          case Constants.TYPE_NUDGE:
            nudgeCenter( node );
            break;
          default:
            receiveMessage( node, wrapper );
        }
      }
    } );
    return true;
  }

  /*---- peer node menu ----*/

  public void createNodeMenu( JComponent popup, int UID ) {
    PeerNodeWrapper node = api.getNode( UID );
    if ( node == null || node.isGroup() || node.isProtocolNode() )
      return;
    api.skin.getSkin().skinMenu.constructMenuItem( "Menu.Friend.Message", "???", this, popup, UID );
  }

  /**
   * A menu item of createNodeMenu carries the node's UID as its id.
   */
  public void actionPerformed( java.awt.event.ActionEvent event ) {
    if ( event.getSource() instanceof com.zalrelix.skin.InstanceMenuItem )
      actionPerformed( api.skin.getSkin().skinMenu.getMenuItemID( (com.zalrelix.skin.InstanceMenuItem)event.getSource() ), "perform" );
  }

  /**
   * "perform" opens the contact's window, "properties" the message settings.
   */
  public void actionPerformed( int UID, String command ) {
    if ( command.equals( "perform" ) )
      processInstantMessage( api.getNode( UID ), true );
    else if ( command.equals( "properties" ) )
      showProperties();
  }

  public boolean eventActivated( int UID, NodeEvent event ) {
    if ( !( event.getData() instanceof MessageWrapper ) )
      return false;
    processInstantMessage( api.getNode( UID ), true );
    return true;
  }

  public void nodeUpdate( int UID, boolean active ) {
    InstantMessageCenter center = findCenter( UID );
    if ( center != null )
      center.updateStatus();
  }

  public void nodeRemove( int UID ) {
    InstantMessageCenter center = findCenter( UID );
    if ( center != null )
      center.dispose();
    parameters.remove( Integer.valueOf( UID ) );
  }

  public Icon getTreeNodeImage( int UID, NodeEvent event ) {
    if ( eventIcon == null )
      eventIcon = Skin.findImage( "Image.Event.Message" );
    return eventIcon;
  }

  public String getEventName( int UID, NodeEvent event ) {
    return api.skin.getSkin().findStringTableEntry( "event.message" );
  }

  /**
   * The message of an event is kept, so it survives until read.
   */
  public Object writeNodeEvent( int UID, NodeEvent event ) {
    return event.getData() instanceof MessageWrapper ? event.getData() : null;
  }

  public void readNodeEvent( int UID, Object data ) {
    if ( data instanceof MessageWrapper ) {
      NodeEvent event = new NodeEvent( this, data, UID );
      prepareEventNode( (MessageWrapper)data, event );
      api.addEvent( event );
    }
  }

  public String getNodeData( int UID ) {
    DataParser.Parameters params = parameters.get( Integer.valueOf( UID ) );
    return params == null ? null : DataParser.writeParameters( params );
  }

  public void setNodeData( int UID, String data ) {
    parameters.put( Integer.valueOf( UID ), DataParser.parseParameters( data ) );
  }

  /*---- configuration ----*/

  /**
   * The message settings, the contacts' options and the external accounts, in one root element
   * (the server layer parses it as a document to take the accounts out).
   */
  public String getConfigurationData( int UID ) {
    StringBuffer buffer = new StringBuffer( "<" + ConfigParams.tokenNames[ConfigParams.ROOT] + ">" );
    buffer.append( DataParser.writeElement( ConfigParams.SOUND, Boolean.toString( playSound ) ) );
    buffer.append( DataParser.writeElement( ConfigParams.SENDONENTER, Boolean.toString( sendOnEnter ) ) );
    buffer.append( DataParser.writeElement( ConfigParams.EMOTICONS, Boolean.toString( emoticons ) ) );
    buffer.append( DataParser.writeElement( ConfigParams.LOGBLOCK, Boolean.toString( logBlock ) ) );
    synchronized ( parameters ) {
      Enumeration<Integer> keys = parameters.keys();
      while ( keys.hasMoreElements() ) {
        Integer key = keys.nextElement();
        buffer.append( "<" + ConfigParams.tokenNames[ConfigParams.NODE] + ">" );
        buffer.append( DataParser.writeElement( ConfigParams.UID, key.toString() ) );
        buffer.append( DataParser.writeParameters( parameters.get( key ) ) );
        buffer.append( "</" + ConfigParams.tokenNames[ConfigParams.NODE] + ">" );
      }
    }
    if ( manager != null )
      manager.writeConfiguration( buffer );
    return buffer.append( "</" + ConfigParams.tokenNames[ConfigParams.ROOT] + ">" ).toString();
  }

  /**
   * Takes the settings and options written by getConfigurationData, and adds the accounts
   * not yet present.
   */
  public void setConfigurationData( int UID, String data ) {
    DataParser parser = new DataParser( data );
    playSound   = parser.getSetting( ConfigParams.SOUND, playSound );
    sendOnEnter = parser.getSetting( ConfigParams.SENDONENTER, sendOnEnter );
    emoticons   = parser.getSetting( ConfigParams.EMOTICONS, emoticons );
    logBlock    = parser.getSetting( ConfigParams.LOGBLOCK, logBlock );
    for ( Map.Entry<Integer, DataParser.Parameters> entry : parser.getNodes().entrySet() )
      parameters.put( entry.getKey(), entry.getValue() );
    if ( manager == null )
      return;
    for ( ProtocolDescription description : parser.getAccounts() ) {
      qnext.peernode.message.external.ExternalClient client = manager.add( description, true );
      if ( client != null )
        client.initialize();
    }
  }

  /**
   * The message settings: sound, send on enter, emoticons and logging.
   */
  protected void showProperties() {
    JCheckBox sound = new JCheckBox( api.skin.getSkin().findStringTableEntry( "im.settings.sound" ), playSound );
    JCheckBox enter = new JCheckBox( api.skin.getSkin().findStringTableEntry( "im.settings.enter" ), sendOnEnter );
    JCheckBox icons = new JCheckBox( api.skin.getSkin().findStringTableEntry( "im.settings.emoticons" ), emoticons );
    JCheckBox logs  = new JCheckBox( api.skin.getSkin().findStringTableEntry( "im.settings.log" ), !logBlock );
    JPanel panel = new JPanel( new GridLayout( 0, 1 ) );
    panel.add( sound );
    panel.add( enter );
    panel.add( icons );
    panel.add( logs );
    int result = JOptionPane.showConfirmDialog( api.skin.getFrame( 0 ), panel,
                                                api.skin.getSkin().findStringTableEntry( "im.settings.title" ),
                                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE );
    if ( result != JOptionPane.OK_OPTION )
      return;
    playSound   = sound.isSelected();
    sendOnEnter = enter.isSelected();
    emoticons   = icons.isSelected();
    logBlock    = !logs.isSelected();
    api.writeConfiguration();
  }

}   // end of class MessageNode
