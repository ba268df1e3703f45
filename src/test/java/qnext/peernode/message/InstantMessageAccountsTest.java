/*
 * Drives the "Instant Message" peer node through PeerNodeAPI.perform, whose Object[] argument
 * names the action in its first element. The first test loads an account with an encrypted
 * password and checks listing and duplicate handling. It then checks the stored configuration as
 * read by DataParser and by RedirectEimList, removes the account by a login of other case, and
 * loads a network without its own client class. The second test points two accounts at local
 * server sockets and checks that initializeAccounts opens a stream only to the one flagged to
 * connect automatically. Both tests restore the security manager that was present before
 * Bootstrap.initialize.
 */
package qnext.peernode.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.Bootstrap;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.redirect.RedirectEIM;
import qnext.client.redirect.RedirectEimList;
import qnext.client.server.ClientContext;
import qnext.services.peernode.ClientSubscriber;

/**
 * The external accounts through the "Instant Message" API, as the server's account events and the
 * account explorer use it.
 */
public class InstantMessageAccountsTest {

  /**
   * Each test gets its own folder as the client's data path, so stored configuration does not
   * carry over between tests.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void serverAccountIsLoadedListedStoredAndRemoved() throws Exception {
    ClientContext context = new ClientContext( null, null, null, folder.getRoot().getPath() + File.separator, null );
    // The server side is initialized before the API is reached; the test stops here if that fails.
    assertTrue( context.initializeServer() );
    SecurityManager before = System.getSecurityManager();
    Bootstrap.initialize();
    try {
      PeerNodeAPI api = PeerNodeAPI.accessPeerNodeAPI( context, "Instant Message" );
      // as ServerEventHandler sends it: the password in the server's encrypted form
      String stored = RedirectEIM.encryptPassword( "secret", "me@example.org", 50 );
      // The fields are positional: protocol 50, subtype 0, login, encrypted password, the
      // automatic connection flag (as the second test shows), a flag that returns as auto
      // reconnect on the server, server, port, resource, one more flag and two unset values.
      api.perform( new Object[] { "loadAccount", 50, 0, "me@example.org", stored, Boolean.FALSE, Boolean.TRUE,
                                  "xmpp.example.org", 5223, "Desk", Boolean.TRUE, null, null } );
      // queryAccount returns the loaded accounts as a ClientSubscriber array.
      ClientSubscriber[] accounts = (ClientSubscriber[])api.perform( new Object[] { "queryAccount" } );
      assertEquals( 1, accounts.length );
      assertEquals( 50, accounts[0].getProtocol() );
      assertEquals( "me@example.org", accounts[0].getIdentifier() );

      // the same account again is not added twice
      api.perform( new Object[] { "loadAccount", 50, 0, "me@example.org", stored, Boolean.FALSE, Boolean.TRUE,
                                  null, null, null, null, null, null } );
      // The same protocol and login again, this time with null server details, leaves the count at
      // one.
      assertEquals( 1, ( (ClientSubscriber[])api.perform( new Object[] { "queryAccount" } ) ).length );

      // the node's configuration holds the account with its settings and the password stored again
      MessageNode node = (MessageNode)context.getPeerMenu( "Instant Message" );
      // Configuration slot 0 of the node is read back by DataParser. The password is stored
      // encrypted and decrypts to the original with the same login and protocol.
      DataParser parser = new DataParser( node.getConfigurationData( 0 ) );
      assertEquals( 1, parser.getAccounts().size() );
      assertEquals( "xmpp.example.org", parser.getAccounts().get( 0 ).server );
      assertEquals( 5223, parser.getAccounts().get( 0 ).port );
      assertEquals( "Desk", parser.getAccounts().get( 0 ).resource );
      assertEquals( "secret", RedirectEIM.decryptPassword( parser.getAccounts().get( 0 ).password, "me@example.org", 50 ) );

      // the server layer reads the same configuration: it stores the account on the server and
      // the rest of the configuration without it
      RedirectEimList onServer = new RedirectEimList();
      // diffEims returns a map whose "add" entry lists the accounts to create on the server.
      // Protocol 50 comes out as the XMPP service, and the password comes out decrypted.
      List added = (List)onServer.diffEims( node.getConfigurationData( 0 ) ).get( "add" );
      assertEquals( 1, added.size() );
      RedirectEIM eim = (RedirectEIM)added.get( 0 );
      assertEquals( "XMPP", eim.getService() );
      assertEquals( "me@example.org", eim.getLogin() );
      assertEquals( "secret", eim.getPassword() );
      assertEquals( "xmpp.example.org", eim.getServer() );
      assertEquals( Integer.valueOf( 5223 ), eim.getPort() );
      assertEquals( Boolean.TRUE, eim.getAutoReconnect() );
      // stripExternal drops the account block but keeps the other settings: SOUND still reads
      // "true", though this test never set it.
      DataParser kept = new DataParser( onServer.stripExternal( node.getConfigurationData( 0 ) ) );
      assertTrue( kept.getAccounts().isEmpty() );
      assertEquals( "true", kept.getSetting( ConfigParams.SOUND ) );

      // The login differs from the loaded one only in case, yet the account is removed.
      api.perform( new Object[] { "removeAccountByLogin", 50, "ME@example.org" } );
      assertEquals( 0, ( (ClientSubscriber[])api.perform( new Object[] { "queryAccount" } ) ).length );

      // a network without a client class of its own (Yahoo) gets the shared one
      api.perform( new Object[] { "loadAccount", 40, 0, "me@yahoo.com", RedirectEIM.encryptPassword( "pw", "me@yahoo.com", 40 ),
                                  Boolean.FALSE, Boolean.FALSE, null, null, null, null, null, null } );
      // The account keeps protocol 40 and reports the name YIM while using the shared client.
      accounts = (ClientSubscriber[])api.perform( new Object[] { "queryAccount" } );
      assertEquals( 1, accounts.length );
      assertEquals( 40, accounts[0].getProtocol() );
      assertEquals( "YIM", accounts[0].getProtocolName() );
    }
    finally {
      // Putting the earlier security manager back keeps the one Bootstrap installed from reaching
      // later tests.
      System.setSecurityManager( before );
    }
  }

  @Test
  public void initializeAccountsConnectsTheAccountsSetToConnectAutomatically() throws Exception {
    ClientContext context = new ClientContext( null, null, null, folder.getRoot().getPath() + File.separator, null );
    assertTrue( context.initializeServer() );
    SecurityManager before = System.getSecurityManager();
    Bootstrap.initialize();
    // Two loopback listeners, each on an ephemeral port with a backlog of 1, act as chat servers.
    try ( ServerSocket auto = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
          ServerSocket manual = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
      PeerNodeAPI api = PeerNodeAPI.accessPeerNodeAPI( context, "Instant Message" );
      // Only this account has the automatic connection flag set; each account points at its own
      // listener's port on 127.0.0.1.
      api.perform( new Object[] { "loadAccount", 50, 0, "me@example.org", RedirectEIM.encryptPassword( "pw", "me@example.org", 50 ),
                                  Boolean.TRUE, Boolean.FALSE, "127.0.0.1", auto.getLocalPort(), "Desk", Boolean.FALSE, Boolean.FALSE, null } );
      api.perform( new Object[] { "loadAccount", 50, 0, "other@example.org", RedirectEIM.encryptPassword( "pw", "other@example.org", 50 ),
                                  Boolean.FALSE, Boolean.FALSE, "127.0.0.1", manual.getLocalPort(), "Desk", Boolean.FALSE, Boolean.FALSE, null } );

      // as the start sends it once the server's account events are handled
      api.perform( new Object[] { "initializeAccounts" } );
      // 30 s bounds the wait for the connection; if it passes, accept throws and the test fails.
      auto.setSoTimeout( 30000 );
      try ( Socket socket = auto.accept() ) {
        socket.setSoTimeout( 30000 );
        InputStream in = socket.getInputStream();
        StringBuilder opened = new StringBuilder();
        // Reads one byte at a time until the XMPP stream opening tag appears, the peer closes, or
        // 4096 characters have been read.
        while ( opened.indexOf( "<stream:stream" ) < 0 && opened.length() < 4096 ) {
          int b = in.read();
          if ( b < 0 )
            break;
          // A plain cast per byte is enough, because only the ASCII tag is searched for.
          opened.append( (char)b );
        }
        assertTrue( opened.toString(), opened.indexOf( "<stream:stream" ) >= 0 );
      }
      // the account not set to connect automatically stays off line
      manual.setSoTimeout( 1000 );
      // An accept within 1 s would mean the manual account connected; the timeout exception is the
      // passing case.
      try {
        manual.accept().close();
        fail( "connected without being asked" );
      }
      catch ( SocketTimeoutException expected ) {
      }
    }
    finally {
      System.setSecurityManager( before );
    }
  }
}
