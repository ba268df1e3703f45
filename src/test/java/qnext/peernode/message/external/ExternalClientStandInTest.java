package qnext.peernode.message.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.EIMFactoryClient;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.StandInClients;
import com.zalrelix.eim.storage.TempStorageProvider;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinLanguage;

import im.StandIn;
import im.msn.MsnServer;
import im.oscar.OscarServer;
import im.yahoo.YahooServer;
import qnext.Allocate;
import qnext.client.Bootstrap;
import qnext.client.redirect.RedirectEIM;
import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerTree;
import qnext.client.user.UserAccount;
import qnext.peernode.message.History;
import qnext.peernode.message.HistoryAppend;
import qnext.peernode.message.InstantMessageCenter;
import qnext.peernode.message.MessageNode;
import qnext.peernode.message.MessageWrapper;

/**
 * IM accounts of the program (ExternalClient) on the IM stand-ins. OSCAR: a refused log-on fails the
 * connect as the refusal comes, not after the 20 s wait for the online state; an account that
 * connects while the main window's status is Away takes that status, not the Online it was stored
 * with; an ICQ contact added with the authorization text is asked once (the server's
 * "authorization required" makes the request, nothing else sends one), and added with no group it
 * goes to a new group; a disconnect asked for just after the connect does not wait out the delayed
 * avatar set. Yahoo: a contact that refuses the authorization is dropped from the list with no
 * error shown, and the next add asks it again. MSN: the "Add a contact" dialog lists the default group
 * under its readable name. A message the network can no longer take is noted in the contact's window.
 */
public class ExternalClientStandInTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final SecurityManager before = System.getSecurityManager();
  private StandIn server;
  private int port;
  private ClientContext context;

  /** The OSCAR stand-in with the two accounts, each the other's contact; the program's networks find it. */
  private void start( String first, String second ) throws Exception {
    start( new OscarServer( 0, StandIn.of( new String[0], first + ":secret", second + ":secret" ) ) );
    properties( "aim", "EIMAimHostMain=127.0.0.1\nEIMAimPortMain=" + port + "\n" );
    properties( "icq", "EIMIcqHostMain=127.0.0.1\nEIMIcqPortMain=" + port + "\n" );
  }

  /** The stand-in started, and the program's context, whose networks read their settings in the folder lib. */
  private void start( StandIn standIn ) throws Exception {
    server = standIn;
    port = server.start();
    EIMFactoryClient.getInstance().setFolderProperties( folder.newFolder( "lib" ) );
    context = new ClientContext( null, null, null, folder.getRoot().getPath() + File.separator, null );
  }

  /** The settings of the network (lib/{@code network}.properties), where the program finds its host. */
  private void properties( String network, String lines ) throws Exception {
    try ( OutputStream out = new FileOutputStream( new File( folder.getRoot(), "lib/" + network + ".properties" ) ) ) {
      out.write( lines.getBytes( StandardCharsets.ISO_8859_1 ) );
    }
  }

  @After
  public void stop() throws Exception {
    System.setSecurityManager( before );
    EIMFactoryClient.getInstance().setFolderProperties( null );
    if ( server != null )
      server.close();
  }

  /** The account of the network (10 AIM, 20 ICQ) connects through the Instant Message plug-in: whether it did. */
  private ExternalClient connect( int service, String login, String password, boolean succeeds ) throws Exception {
    assertTrue( context.initializeServer() );
    Bootstrap.initialize();
    MessageNode node = (MessageNode)context.getPeerMenu( "Instant Message" );
    ExternalClient client = node.getExternalClientManager().add( new ProtocolDescription( service, 0, login,
        RedirectEIM.encryptPassword( password, login, service ), false, false ), true );
    client.initialize();
    final CountDownLatch succeeded = new CountDownLatch( 1 );
    final CountDownLatch failed = new CountDownLatch( 1 );
    client.getConnectHandler().connect( new ExternalClientConnectListener() {
      public void connectionFailed( ExternalClient c ) { failed.countDown(); }
      public void connectionSucceeded( ExternalClient c ) { succeeded.countDown(); }
      public void disconnectSucceeded( ExternalClient c ) { }
      public void disconnectFailed( ExternalClient c ) { }
    } );
    assertTrue( ( succeeds ? succeeded : failed ).await( succeeds ? 20 : 10, TimeUnit.SECONDS ) );
    return client;
  }

  @Test(timeout = 60000)
  public void aRefusedLogOnFailsTheConnectAtOnce() throws Exception {
    start( "alice", "bob" );
    connect( 10, "alice", "wrong", false );
  }

  @Test(timeout = 60000)
  public void aDisconnectRightAfterTheConnectIsNotHeldByTheAvatarDelay() throws Exception {
    start( "alice", "bob" );
    ExternalClient client = connect( 10, "alice", "secret", true );
    Thread.sleep( 500 ); // the delayed avatar set has begun
    final CountDownLatch done = new CountDownLatch( 1 );
    client.getConnectHandler().disconnect( new ExternalClientConnectListener() {
      public void connectionFailed( ExternalClient c ) { }
      public void connectionSucceeded( ExternalClient c ) { }
      public void disconnectSucceeded( ExternalClient c ) { done.countDown(); }
      public void disconnectFailed( ExternalClient c ) { }
    } );
    assertTrue( done.await( 15, TimeUnit.SECONDS ) );
  }

  @Test(timeout = 60000)
  public void aConnectingAccountTakesTheCurrentStatus() throws Exception {
    start( "alice", "bob" );
    UserAccount account = new UserAccount( context );
    context.accounts().activateAccount( account );
    account.setAccountStatus( 1 );
    ExternalClient client = connect( 10, "alice", "secret", true );
    // as bob sees alice
    IClient bob = new StandInClients( 10, port ).connect( "bob", "secret", new LinkedBlockingQueue<Object>(), new TempStorageProvider() );
    int status = -1;
    for ( int i = 0; i < 200 && status != 2; i++, Thread.sleep( 50 ) )
      for ( IContact contact : bob.getContactList().getContacts() )
        status = contact.getStatus();
    assertEquals( 2, status );
    bob.disconnect();
    client.getClient().disconnect();
  }

  @Test(timeout = 60000)
  public void anAddedIcqContactIsAskedOnce() throws Exception {
    start( "111111", "222222" );
    BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
    IClient other = new StandInClients( 20, port ).connect( "222222", "secret", got, new TempStorageProvider() );
    ExternalClient client = connect( 20, "111111", "secret", true );
    context.skin = new Skin( null, ClientContext.SKIN_PATH );
    context.skin.setStringTable( new SkinLanguage().loadLanguage( "qnext", null ) );
    IContactList list = client.getClient().getContactList();
    for ( int i = 0; i < 200 && list.getContacts().length == 0; i++ )
      Thread.sleep( 50 );
    client.getClient().getManipulatorContact( IContactList.CONTACT_LIST ).removeContact( "222222", "Buddies" );
    for ( int i = 0; i < 200 && list.getContacts().length > 0; i++ )
      Thread.sleep( 50 );

    client.addContact( "222222", "Buddies", "let me in", true );
    IMessage request = (IMessage)StandInClients.messageOf( got, IMessage.AUTH_REQUEST, 20 );
    assertEquals( "let me in", request.getMessage() );
    other.sendMessage( new EIMMessage( IMessage.AUTH_ACCEPT, "222222", "111111", "", new Date() ) );
    for ( int i = 0; i < 200 && list.getContacts().length == 0; i++ )
      Thread.sleep( 50 );
    assertEquals( 1, list.getContacts().length );
    assertNull( StandInClients.messageOf( got, IMessage.AUTH_REQUEST, 0 ) );

    client.getClient().getManipulatorContact( IContactList.CONTACT_LIST ).removeContact( "222222", "Buddies" );
    client.addContact( "222222", null, "let me in", true ); // no group named, and ICQ's list has no default group: a new one
    for ( int i = 0; i < 200 && !Collections.list( list.getGroups() ).contains( "New group" ); i++ )
      Thread.sleep( 50 );
    assertTrue( Collections.list( list.getGroups() ).contains( "New group" ) );
    client.getClient().disconnect();
    other.disconnect();
  }

  @Test(timeout = 120000)
  public void aRefusedYahooAddShowsNoErrorAndTheNextAsksAgain() throws Exception {
    YahooServer yahoo = new YahooServer( 0, 0, StandIn.of( new String[0], "ann@example.com:annpass", "bob@example.com:bobpass" ) );
    start( yahoo );
    String web = "http://127.0.0.1:" + yahoo.getHttpPort();
    properties( "yim", "EIMYimHostMain=127.0.0.1\nEIMYimPortMain=" + port + "\nEIMYimUrlCapacityTcp=" + web + "/capacity\nEIMYimUrlAuthGetKey="
        + web + "/config/pwtoken_get\nEIMYimUrlLogin2=" + web + "/config/pwtoken_login\n" );
    final ExternalClient ann = connect( 40, "ann@example.com", "annpass", true );
    final IContactList list = ann.getClient().getContactList();
    for ( int i = 0; i < 200 && list.getContacts().length == 0; i++ )
      Thread.sleep( 50 );
    ann.getClient().getManipulatorContact( IContactList.CONTACT_LIST ).removeContact( "bob@example.com", "Friends" );

    new StandInClients( 40, port ).refuseAdds( "bob@example.com", "bobpass", "ann@example.com", 6, () -> {
      for ( int i = 0; i < 200 && ( list.getContacts().length > 0 || Collections.list( list.getGroups() ).contains( "Friends" ) ); i++ )
        Thread.sleep( 50 ); // bob gone, and his emptied group, which the program makes again before the add
      ann.getClient().getManipulatorContact( IContactList.CONTACT_LIST ).addGroup( "Friends" );
      for ( int i = 0; i < 200 && !Collections.list( list.getGroups() ).contains( "Friends" ); i++ )
        Thread.sleep( 50 );
      ann.addContact( "bob@example.com", "Friends", "let me in", true );
      return null;
    } );
    for ( int i = 0; i < 200 && list.getContacts().length > 0; i++ )
      Thread.sleep( 50 );
    assertEquals( "no error shown", 0, ann.getAdminHandler().getLastAdminError() );
    ann.getClient().disconnect();
  }

  @Test(timeout = 60000)
  public void theAddDialogListsMsnsDefaultGroupByItsReadableName() throws Exception {
    start( new MsnServer( 0, StandIn.of( new String[0], "ann@example.com:annpass", "bob@example.com:bobpass" ) ) );
    properties( "msn", "EIMMsnHostMain=127.0.0.1\nEIMMsnPortMain=" + port + "\n" );
    ExternalClient ann = connect( 30, "ann@example.com", "annpass", true );
    context.skin = new Skin( null, ClientContext.SKIN_PATH );
    context.skin.setStringTable( new SkinLanguage().loadLanguage( "qnext", null ) );
    IContactList list = ann.getClient().getContactList();
    for ( int i = 0; i < 200 && Collections.list( list.getGroups() ).size() < 2; i++ )
      Thread.sleep( 50 );
    PeerTree tree = context.getSession().getPeerTree();
    for ( String group : Collections.list( list.getGroups() ) ) // the account's group nodes, as the contact tree adds them
      tree.addChild( tree.findNodeByUid( ann.getNode().getUID() ), new PeerNode( tree, group, -103, 6 | 0x200 ) );
    assertEquals( Arrays.asList( "(No group)", "Friends" ), Arrays.asList( new AddFriend( ann.getManager(), null ).getGroups( ann, null ) ) );
    ann.getClient().disconnect();
  }

  @Test(timeout = 60000)
  public void aMessageTheDroppedConnectionCannotTakeIsNotedInTheWindow() throws Exception {
    start( "alice", "bob" );
    final ExternalClient alice = connect( 10, "alice", "secret", true );
    context.skin = new Skin( null, ClientContext.SKIN_PATH );
    context.skin.setStringTable( new SkinLanguage().loadLanguage( "qnext", null ) );
    IContactList list = alice.getClient().getContactList();
    for ( int i = 0; i < 200 && list.getContacts().length == 0; i++ )
      Thread.sleep( 50 );
    PeerTree tree = context.getSession().getPeerTree();
    for ( String group : Collections.list( list.getGroups() ) ) // the account's group nodes, as the contact tree adds them
      tree.addChild( tree.findNodeByUid( alice.getNode().getUID() ), new PeerNode( tree, group, -103, 6 | 0x200 ) );
    alice.getContactHandler().incomingContact( list.getContacts()[0] );
    ExternalFriend bob = null;
    for ( int i = 0; i < 200 && ( bob = alice.getFriendsList().find( "bob" ) ) == null; i++ )
      Thread.sleep( 50 );
    MessageNode node = (MessageNode)context.getPeerMenu( "Instant Message" );
    InstantMessageCenter window = Allocate.instance( InstantMessageCenter.class ); // bob's chat window, its history alone
    set( window, "parent", node );
    set( window, "history", new History() );
    set( window, "appender", new HistoryAppend( window ) {
      protected void append( MessageWrapper wrapper, boolean emoticons, boolean restoring ) { }
    } );
    final int uid = bob.getNode().getUID();
    set( node, "centers", new Hashtable<Integer, InstantMessageCenter>( Collections.singletonMap( uid, window ) ) );
    SwingUtilities.invokeAndWait( () -> {
      alice.getClient().disconnect(); // the connection is gone as the user sends
      alice.sendMessage( uid, "hello", 0, false, 0 );
    } );
    for ( int i = 0; i < 200 && window.getHistory().size() == 0; i++ )
      Thread.sleep( 50 );
    assertEquals( "The message could not be sent.", window.getHistory().get( 0 ).message );
  }

  private static void set( Object target, String name, Object value ) throws Exception {
    Field field = target.getClass().getDeclaredField( name );
    field.setAccessible( true );
    field.set( target, value );
  }
}
