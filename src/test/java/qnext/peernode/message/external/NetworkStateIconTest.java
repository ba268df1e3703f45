/*
 * Sets up the messaging plug-in with the shipped skin and its string table, making that skin the
 * current one. It adds accounts of protocols 10, 52, 50 and 51 without connecting them and checks
 * each account's icon and text per state. State 1's icon must differ from the icon of each other
 * state checked. States 2, 14 and the xa state must read as their own words. The previous current
 * skin and security manager are restored in finally.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.zalrelix.eim.service.xmpp.util.ChatHelper;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinLanguage;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.Bootstrap;
import qnext.client.server.ClientContext;
import qnext.peernode.message.MessageNode;

/**
 * The contacts of AIM and Facebook accounts show each state their network reports with its own
 * icon and string: away is not shown as on line, nor by its raw key. Jabber and Google Talk
 * contacts whose presence is "xa" show as not available.
 */
public class NetworkStateIconTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void awayContactsShowAway() throws Exception {
    ClientContext context = new ClientContext( null, null, null, folder.getRoot().getPath() + File.separator, null );
    context.initializeServer();
    SecurityManager before = System.getSecurityManager();
    Bootstrap.initialize();
    Skin skin = Skin.getCurrent();
    context.skin = new Skin( null, ClientContext.SKIN_PATH );
    context.skin.setStringTable( new SkinLanguage().loadLanguage( "qnext", null ) );
    // Skin.getCurrent was saved above so this process-wide change can be undone in finally.
    Skin.setCurrent( context.skin );
    try {
      MessageNode node = (MessageNode)context.getPeerMenu( "Instant Message" );
      ExternalClient aim = node.getExternalClientManager().add( new ProtocolDescription( 10, 0, "alice", "secret", false, false ), false );
      ExternalClient facebook = node.getExternalClientManager().add( new ProtocolDescription( 52, 0, "bob@example.com", "secret", false, false ), false );
      // assertNotSame compares identity: the two states must not share the very same icon object.
      assertNotSame( aim.getStateIcon( 1 ), aim.getStateIcon( 2 ) );
      assertNotSame( facebook.getStateIcon( 1 ), facebook.getStateIcon( 2 ) );
      assertNotSame( facebook.getStateIcon( 1 ), facebook.getStateIcon( 14 ) );
      assertEquals( "Away", aim.getUserStateString( 2 ) );
      assertEquals( "Away", facebook.getUserStateString( 2 ) );
      assertEquals( "Do not disturb", facebook.getUserStateString( 14 ) );
      // The state number for xa comes from the chat helper's own presence parser, so the check
      // follows whatever value that parse gives, not a fixed number.
      int xa = ChatHelper.parsePresence( "xa" ).toMainStatus();
      // Protocols 50 and 51 each get an account with the same login and are checked against the
      // same xa state.
      for (int protocol = 50; protocol <= 51; protocol++) {
        ExternalClient xmpp = node.getExternalClientManager().add( new ProtocolDescription( protocol, 0, "carol@127.0.0.1", "secret", false, false ), false );
        assertNotSame( xmpp.getStateIcon( 1 ), xmpp.getStateIcon( xa ) );
        assertEquals( "Not available", xmpp.getUserStateString( xa ) );
      }
    }
    finally {
      Skin.setCurrent( skin );
      System.setSecurityManager( before );
    }
  }
}
