/*
 * Builds instant message configuration text with DataParser's own writers and reads it back: a
 * top-level setting, a node's parameters under its UID, and external protocol blocks. The second
 * test feeds truncated data and expects empty results, and it checks that null parameters give the
 * defaults.
 */
package qnext.peernode.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import qnext.peernode.message.external.ProtocolDescription;

/**
 * The instant message node's configuration: settings, contact options and external accounts.
 */
public class MessageConfigParserTest {

  /**
   * Writes one element for a token; the login containing & must read back unchanged.
   */
  private static String element( int token, String value ) {
    return DataParser.writeElement( token, value );
  }

  @Test
  public void readsSettingsOptionsAndAccounts() {
    DataParser.Parameters options = new DataParser.Parameters();
    options.log = false;
    options.time = true;
    // The second protocol block has a username but no protocol, and it is expected to be skipped,
    // leaving one account.
    String data = element( ConfigParams.SOUND, "false" )
      + "<node>" + element( ConfigParams.UID, "77" ) + DataParser.writeParameters( options ) + "</node>"
      + "<external><protocol>"
      + element( ConfigParams.PROTOCOL, "50" ) + element( ConfigParams.SUBTYPE, "0" )
      + element( ConfigParams.USERNAME, "me&you@jabber.org" ) + element( ConfigParams.PASSWORD, "ABCD" )
      + element( ConfigParams.AUTOCONNECT, "true" ) + element( ConfigParams.RECONNECT, "false" )
      + element( ConfigParams.SERVER, "talk.example.org" ) + element( ConfigParams.PORT, "5223" )
      + element( ConfigParams.USESECURE, "true" ) + element( ConfigParams.RESOURCE, "Home" )
      + "</protocol><protocol>" + element( ConfigParams.USERNAME, "no-protocol" ) + "</protocol></external>";

    DataParser parser = new DataParser( data );
    assertFalse( parser.getSetting( ConfigParams.SOUND, true ) );
    // SENDONENTER is never written, so the supplied default of true comes back.
    assertTrue( parser.getSetting( ConfigParams.SENDONENTER, true ) );
    // Node parameters are keyed by the UID 77 written inside the node block.
    assertFalse( parser.getNodes().get( 77 ).log );
    assertTrue( parser.getNodes().get( 77 ).time );

    List<ProtocolDescription> accounts = parser.getAccounts();
    assertEquals( 1, accounts.size() );
    ProtocolDescription d = accounts.get( 0 );
    assertEquals( 50, d.protocol );
    assertEquals( "me&you@jabber.org", d.username );
    assertEquals( "ABCD", d.password );
    assertTrue( d.autoConnect );
    assertFalse( d.reconnect );
    assertEquals( "talk.example.org", d.server );
    assertEquals( 5223, d.port );
    assertTrue( d.useSecure );
    assertEquals( "Home", d.resource );
    // not written: the generic defaults stay
    assertTrue( d.useXMPP );
  }

  @Test
  public void unreadableDataGivesNothing() {
    // The tags are left unclosed; parsing yields no accounts and no nodes rather than throwing.
    DataParser parser = new DataParser( "<node><uid>1" );
    assertTrue( parser.getAccounts().isEmpty() );
    assertTrue( parser.getNodes().isEmpty() );
    // Null parameter text yields the defaults, with logging on.
    assertTrue( DataParser.parseParameters( null ).log );
  }

}
