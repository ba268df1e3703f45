package qnext.peernode.message.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.model.EIMFactoryClient;
import com.zalrelix.eim.model.StandInClients;

import im.StandIn;
import im.yahoo.YahooServer;
import qnext.client.Bootstrap;
import qnext.client.redirect.RedirectEIM;
import qnext.client.server.ClientContext;
import qnext.peernode.message.MessageNode;

/**
 * A Yahoo account of the program (ExternalClient) on the stand-in: a contact that refuses the authorization is
 * dropped from the list without an error shown, and the next add asks it again.
 */
public class ExternalClientYahooTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final SecurityManager before = System.getSecurityManager();
  private YahooServer server;

  @After
  public void stop() throws Exception {
    System.setSecurityManager( before );
    EIMFactoryClient.getInstance().setFolderProperties( null );
    if ( server != null )
      server.close();
  }

  @Test(timeout = 120000)
  public void aRefusalShowsNoErrorAndTheNextAddAsksAgain() throws Exception {
    server = new YahooServer( 0, 0, StandIn.of( new String[0], "ann@example.com:annpass", "bob@example.com:bobpass" ) );
    int port = server.start();
    String web = "http://127.0.0.1:" + server.getHttpPort();
    try ( OutputStream out = new FileOutputStream( new File( folder.newFolder( "lib" ), "yim.properties" ) ) ) {
      out.write( ( "EIMYimHostMain=127.0.0.1\nEIMYimPortMain=" + port + "\nEIMYimUrlCapacityTcp=" + web + "/capacity\nEIMYimUrlAuthGetKey=" + web
          + "/config/pwtoken_get\nEIMYimUrlLogin2=" + web + "/config/pwtoken_login\n" ).getBytes( StandardCharsets.ISO_8859_1 ) );
    }
    EIMFactoryClient.getInstance().setFolderProperties( new File( folder.getRoot(), "lib" ) );
    ClientContext context = new ClientContext( null, null, null, folder.getRoot().getPath() + File.separator, null );
    assertTrue( context.initializeServer() );
    Bootstrap.initialize();
    final ExternalClient ann = ( (MessageNode)context.getPeerMenu( "Instant Message" ) ).getExternalClientManager().add( new ProtocolDescription( 40, 0,
        "ann@example.com", RedirectEIM.encryptPassword( "annpass", "ann@example.com", 40 ), false, false ), true );
    ann.initialize();
    final CountDownLatch connected = new CountDownLatch( 1 );
    ann.getConnectHandler().connect( new ExternalClientConnectListener() {
      public void connectionFailed( ExternalClient c ) { }
      public void connectionSucceeded( ExternalClient c ) { connected.countDown(); }
      public void disconnectSucceeded( ExternalClient c ) { }
      public void disconnectFailed( ExternalClient c ) { }
    } );
    assertTrue( connected.await( 20, TimeUnit.SECONDS ) );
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
}
