package qnext.peernode.message.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMFactoryClient;
import com.zalrelix.eim.storage.TempStorageProvider;

import im.StandIn;
import im.oscar.OscarServer;
import qnext.client.Bootstrap;
import qnext.client.redirect.RedirectEIM;
import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;
import qnext.peernode.message.MessageNode;

/**
 * An IM account that connects while the main window's status is Away takes that status, not
 * the Online it was stored with.
 */
public class ExternalClientConnectStatusTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test(timeout = 60000)
  public void aConnectingAccountTakesTheCurrentStatus() throws Exception {
    OscarServer server = new OscarServer( 0, StandIn.of( new String[0], "alice:secret", "bob:secret" ) );
    int port = server.start();
    File lib = folder.newFolder( "lib" );
    try ( OutputStream out = new FileOutputStream( new File( lib, "aim.properties" ) ) ) {
      out.write( ( "EIMAimHostMain=127.0.0.1\nEIMAimPortMain=" + port + "\n" ).getBytes( StandardCharsets.ISO_8859_1 ) );
    }
    EIMFactoryClient.getInstance().setFolderProperties( lib );
    ClientContext context = new ClientContext( null, null, null, folder.getRoot().getPath() + File.separator, null );
    UserAccount account = new UserAccount( context );
    context.accounts().activateAccount( account );
    account.setAccountStatus( 1 );
    assertTrue( context.initializeServer() );
    SecurityManager before = System.getSecurityManager();
    Bootstrap.initialize();
    try {
      MessageNode node = (MessageNode)context.getPeerMenu( "Instant Message" );
      ExternalClient client = node.getExternalClientManager().add( new ProtocolDescription( 10, 0, "alice",
          RedirectEIM.encryptPassword( "secret", "alice", 10 ), false, false ), true );
      client.initialize();
      final CountDownLatch connected = new CountDownLatch( 1 );
      client.getConnectHandler().connect( new ExternalClientConnectListener() {
        public void connectionFailed( ExternalClient c ) { }
        public void connectionSucceeded( ExternalClient c ) { connected.countDown(); }
        public void disconnectSucceeded( ExternalClient c ) { }
        public void disconnectFailed( ExternalClient c ) { }
      } );
      assertTrue( connected.await( 20, TimeUnit.SECONDS ) );
      // as bob sees alice
      IClient bob = EIMFactoryClient.getInstance().createClient( new EIMClientIdentAuth( "", 10, "", "bob", "secret", null ), null,
          new TempStorageProvider() );
      bob.connect( new PropertiesConnection( "127.0.0.1", port, 5000 ) );
      int status = -1;
      for ( int i = 0; i < 200 && status != 2; i++, Thread.sleep( 50 ) )
        for ( IContact contact : bob.getContactList().getContacts() )
          status = contact.getStatus();
      assertEquals( 2, status );
      bob.disconnect();
      client.getClient().disconnect();
    }
    finally {
      System.setSecurityManager( before );
      EIMFactoryClient.getInstance().setFolderProperties( null );
      server.close();
    }
  }
}
