package qnext.peernode.message.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMFactoryClient;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.storage.TempStorageProvider;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinLanguage;

import im.StandIn;
import im.oscar.OscarServer;
import qnext.client.Bootstrap;
import qnext.client.redirect.RedirectEIM;
import qnext.client.server.ClientContext;
import qnext.peernode.message.MessageNode;

/**
 * An ICQ contact added with the authorization text is asked once: the server's "authorization
 * required" makes the request, nothing else sends one. Added with no group, it goes to a new group.
 */
public class ExternalClientAddContactTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test(timeout = 60000)
  public void anAddedIcqContactIsAskedOnce() throws Exception {
    OscarServer server = new OscarServer( 0, StandIn.of( new String[0], "111111:secret", "222222:secret" ) );
    int port = server.start();
    File lib = folder.newFolder( "lib" );
    try ( OutputStream out = new FileOutputStream( new File( lib, "icq.properties" ) ) ) {
      out.write( ( "EIMIcqHostMain=127.0.0.1\nEIMIcqPortMain=" + port + "\n" ).getBytes( StandardCharsets.ISO_8859_1 ) );
    }
    EIMFactoryClient.getInstance().setFolderProperties( lib );
    ClientContext context = new ClientContext( null, null, null, folder.getRoot().getPath() + File.separator, null );
    assertTrue( context.initializeServer() );
    SecurityManager before = System.getSecurityManager();
    Bootstrap.initialize();
    context.skin = new Skin( null, ClientContext.SKIN_PATH );
    context.skin.setStringTable( new SkinLanguage().loadLanguage( "qnext", null ) );
    try {
      final BlockingQueue<IMessage> requests = new LinkedBlockingQueue<IMessage>();
      IClient other = EIMFactoryClient.getInstance().createClient( new EIMClientIdentAuth( "", 20, "", "222222", "secret", null ), null,
          new TempStorageProvider() );
      other.addListener( new IClientListener() {
        public void connectionLost( IClient c, ReasonClose reason ) { }
        public void incomingContact( IClient c, IContact contact ) { }
        public void incomingGroupNotification( IClient c, int type, IGroup group ) { }
        public void removedContact( IClient c, IContact contact ) { }
        public void incomingOwnerNotification( IClient c, int type ) { }
        public void incomingMessage( IClient c, IMessage msg ) { if ( IMessage.AUTH_REQUEST == msg.getType() ) requests.add( msg ); }
        public void adminMessage( IClient c, IMessage msg ) { }
      } );
      assertTrue( other.connect( new PropertiesConnection( "127.0.0.1", port, 5000 ) ) );

      MessageNode node = (MessageNode)context.getPeerMenu( "Instant Message" );
      ExternalClient client = node.getExternalClientManager().add( new ProtocolDescription( 20, 0, "111111",
          RedirectEIM.encryptPassword( "secret", "111111", 20 ), false, false ), true );
      client.initialize();
      final CountDownLatch connected = new CountDownLatch( 1 );
      client.getConnectHandler().connect( new ExternalClientConnectListener() {
        public void connectionFailed( ExternalClient c ) { }
        public void connectionSucceeded( ExternalClient c ) { connected.countDown(); }
        public void disconnectSucceeded( ExternalClient c ) { }
        public void disconnectFailed( ExternalClient c ) { }
      } );
      assertTrue( connected.await( 20, TimeUnit.SECONDS ) );
      IContactList list = client.getClient().getContactList();
      for ( int i = 0; i < 200 && list.getContacts().length == 0; i++ )
        Thread.sleep( 50 );
      client.getClient().getManipulatorContact( IContactList.CONTACT_LIST ).removeContact( "222222", "Buddies" );
      for ( int i = 0; i < 200 && list.getContacts().length > 0; i++ )
        Thread.sleep( 50 );

      client.addContact( "222222", "Buddies", "let me in", true );
      IMessage request = requests.poll( 20, TimeUnit.SECONDS );
      assertEquals( "let me in", request.getMessage() );
      other.sendMessage( new EIMMessage( IMessage.AUTH_ACCEPT, "222222", "111111", "", new Date() ) );
      for ( int i = 0; i < 200 && list.getContacts().length == 0; i++ )
        Thread.sleep( 50 );
      assertEquals( 1, list.getContacts().length );
      assertEquals( 0, requests.size() );

      client.getClient().getManipulatorContact( IContactList.CONTACT_LIST ).removeContact( "222222", "Buddies" );
      client.addContact( "222222", null, "let me in", true ); // no group named, and ICQ's list has no default group: a new one
      for ( int i = 0; i < 200 && !Collections.list( list.getGroups() ).contains( "New group" ); i++ )
        Thread.sleep( 50 );
      assertTrue( Collections.list( list.getGroups() ).contains( "New group" ) );
      client.getClient().disconnect();
      other.disconnect();
    }
    finally {
      System.setSecurityManager( before );
      EIMFactoryClient.getInstance().setFolderProperties( null );
      server.close();
    }
  }
}
