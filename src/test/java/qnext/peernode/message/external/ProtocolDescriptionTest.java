/*
 * Checks that copy gives an independent description carrying server, last state and password.
 * copyConnection must bring back the server and secure flag but not the password. The last case
 * shows which descriptions isComplete accepts.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The account description the account dialog edits on a copy.
 */
public class ProtocolDescriptionTest {

  @Test
  public void copyIsIndependentUntilConnectionIsCopiedBack() {
    ProtocolDescription d = new ProtocolDescription( 50, ProtocolDescription.SUB_GENERIC, "me", "pw", true, false );
    d.server = "talk.example.org";
    d.port = 5223;
    d.lastState = 7;
    ProtocolDescription edit = d.copy();
    assertEquals( "talk.example.org", edit.server );
    assertEquals( 7, edit.lastState );
    assertEquals( "pw", edit.password );

    // Changing the copy must leave the original's server as it was.
    edit.server = "other.example.org";
    edit.useSecure = true;
    edit.password = "changed";
    assertEquals( "talk.example.org", d.server );

    // copyConnection takes server and secure flag from the edited copy, while the password stays
    // the original's.
    d.copyConnection( edit );
    assertEquals( "other.example.org", d.server );
    assertTrue( d.useSecure );
    // credentials are not part of the connection
    assertEquals( "pw", d.password );
  }

  @Test
  public void completeNeedsNameAndPasswordAndProtocol() {
    // An empty password still counts as complete. A protocol of -1 does not, and neither does a
    // description built with no arguments.
    assertTrue( new ProtocolDescription( 30, 0, "a@b.c", "", false, false ).isComplete() );
    assertFalse( new ProtocolDescription( -1, 0, "a@b.c", "x", false, false ).isComplete() );
    assertFalse( new ProtocolDescription().isComplete() );
  }

}
