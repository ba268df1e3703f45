package qnext.peernode.message.external;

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

import com.zalrelix.eim.model.EIMFactoryClient;

import im.StandIn;
import im.oscar.OscarServer;
import qnext.client.Bootstrap;
import qnext.client.redirect.RedirectEIM;
import qnext.client.server.ClientContext;
import qnext.peernode.message.MessageNode;

/**
 * An AIM account whose password the OSCAR stand-in refuses: the connect reports the failure as
 * the refusal comes, not after the 20 s wait for the online state.
 */
public class ExternalClientConnectRefusedTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test(timeout = 60000)
  public void aRefusedLogOnFailsTheConnectAtOnce() throws Exception {
    OscarServer server = new OscarServer( 0, StandIn.of( new String[0], "alice:secret", "bob:secret" ) );
    File lib = folder.newFolder( "lib" );
    try ( OutputStream out = new FileOutputStream( new File( lib, "aim.properties" ) ) ) {
      out.write( ( "EIMAimHostMain=127.0.0.1\nEIMAimPortMain=" + server.start() + "\n" ).getBytes( StandardCharsets.ISO_8859_1 ) );
    }
    EIMFactoryClient.getInstance().setFolderProperties( lib );
    ClientContext context = new ClientContext( null, null, null, folder.getRoot().getPath() + File.separator, null );
    assertTrue( context.initializeServer() );
    SecurityManager before = System.getSecurityManager();
    Bootstrap.initialize();
    try {
      MessageNode node = (MessageNode)context.getPeerMenu( "Instant Message" );
      ExternalClient client = node.getExternalClientManager().add( new ProtocolDescription( 10, 0, "alice",
          RedirectEIM.encryptPassword( "wrong", "alice", 10 ), false, false ), true );
      client.initialize();
      final CountDownLatch failed = new CountDownLatch( 1 );
      client.getConnectHandler().connect( new ExternalClientConnectListener() {
        public void connectionFailed( ExternalClient c ) { failed.countDown(); }
        public void connectionSucceeded( ExternalClient c ) { }
        public void disconnectSucceeded( ExternalClient c ) { }
        public void disconnectFailed( ExternalClient c ) { }
      } );
      assertTrue( failed.await( 10, TimeUnit.SECONDS ) );
    }
    finally {
      System.setSecurityManager( before );
      EIMFactoryClient.getInstance().setFolderProperties( null );
      server.close();
    }
  }
}
